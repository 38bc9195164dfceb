/*
 * Opens a CameraX preview and, in capture mode, runs ML Kit face detection on analysis frames,
 * crops each accepted face and turns it into an embedding until the target count is reached or a
 * timeout fires. Each frame goes from the analyzer on a single-thread executor through
 * processImageProxy, which reports one SingleFrameResult to a completion callback. Accepted frames
 * go into a synchronized list; rejected ones overwrite lastFailure. The completed flag lets
 * finishWithResult act only once and makes later frames be closed unread. Preview mode binds only
 * the preview and ends only on cancel, permission denial or a bind error.
 */
package com.obdanex.app.face

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.obdanex.app.KioskDeviceClass
import com.obdanex.app.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class FaceAttendancePreviewActivity : AppCompatActivity() {

    private val tag = "FaceAttendance"
    private val mainHandler = Handler(Looper.getMainLooper())
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set once by finishWithResult; after that the analyzer closes incoming frames without reading
     * them.
     */
    private val completed = AtomicBoolean(false)
    /**
     * Held from the moment a frame is taken until its completion callback runs, which can be after
     * the detector task ends, so only one frame is in flight at a time.
     */
    private val processingFrame = AtomicBoolean(false)
    private val faceImagePreprocessor = FaceImagePreprocessor()
    /**
     * Synchronized because frames are added on analysisExecutor while the main thread reads the
     * size for the progress text and the timeout snapshot.
     */
    private val frames = Collections.synchronizedList(mutableListOf<CapturedFaceFrame>())
    private lateinit var previewView: PreviewView
    private lateinit var titleView: TextView
    private lateinit var statusView: TextView
    private lateinit var progressView: TextView
    private lateinit var cancelButton: Button
    private lateinit var guideView: View
    private var faceEmbeddingModel: FaceEmbeddingModel? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Reported on timeout when too few frames were accepted; it keeps only the most recent
     * rejection, or this NO_FACE default if no frame was ever rejected.
     */
    private var lastFailure = CaptureRunResult(
        ok = false,
        result = "NO_FACE",
        frames = emptyList(),
        failureReason = "no_face_detected",
        faceCount = 0
    )
    /**
     * These three defaults hold until readIntentOptions replaces them from the launching intent.
     */
    private var targetSampleCount = FaceRecognitionConfig.DEFAULT_ENROLLMENT_SAMPLE_COUNT
    private var minimumSampleCount = FaceRecognitionConfig.MIN_ENROLLMENT_SAMPLE_COUNT
    private var timeoutMs = FaceRecognitionConfig.DEFAULT_CAPTURE_TIMEOUT_MS
    private var includeEmbeddings = true
    private var includeDisplayPhoto = false
    private var captureMode = MODE_PREVIEW
    private var cameraFacing = CAMERA_FACING_FRONT

    /**
     * Created on first access, whether that is the first analyzed frame or the close in onDestroy.
     */
    private val faceDetector: FaceDetector by lazy { createFaceDetector() }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = KioskDeviceClass.requestedOrientation(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_attendance_preview)

        previewView = findViewById(R.id.face_attendance_preview_view)
        titleView = findViewById(R.id.face_attendance_preview_title)
        statusView = findViewById(R.id.face_attendance_preview_status)
        progressView = findViewById(R.id.face_attendance_preview_progress)
        cancelButton = findViewById(R.id.face_attendance_preview_cancel)
        guideView = findViewById(R.id.face_attendance_preview_guide)
        // Runs before the intent is read, so guide sizing depends only on the screen and not on
        // the mode.
        fitCaptureGuideToDevice()

        readIntentOptions()
        val title = intent.getStringExtra(EXTRA_CAPTURE_TITLE)
        // An explicit title extra wins; otherwise the text depends on whether the mode is exactly
        // MODE_CAPTURE, and any other mode string is treated as preview.
        titleView.text = title ?: if (captureMode == MODE_CAPTURE) "Scan face" else "Camera preview"
        progressView.text = if (captureMode == MODE_CAPTURE) "0 / $targetSampleCount" else "Preview"
        cancelButton.setOnClickListener { finishCancelled("face_capture_cancelled") }

        // startCamera runs either now or later from onRequestPermissionsResult once the camera
        // permission is granted.
        if (hasCameraPermission()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; a denial, an empty result or any other request
        // code ends the run as MODEL_ERROR with camera_permission_denied.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
            return
        }
        finishWithResult(
            CaptureRunResult(
                ok = false,
                result = "MODEL_ERROR",
                frames = emptyList(),
                failureReason = "camera_permission_denied",
                faceCount = 0
            )
        )
    }

    override fun onDestroy() {
        // Teardown goes from the camera side inward: the analyzer is cleared and use cases unbound
        // before the model and detector they use are closed, then the executor is interrupted with
        // shutdownNow.
        super.onDestroy()
        imageAnalysis?.clearAnalyzer()
        cameraProvider?.unbindAll()
        faceEmbeddingModel?.close()
        faceDetector.close()
        analysisExecutor.shutdownNow()
    }

    private fun readIntentOptions() {
        captureMode = intent.getStringExtra(EXTRA_MODE) ?: MODE_PREVIEW
        // Clamped to 1..5, so an extra of 8 becomes 5 and 0 becomes 1.
        targetSampleCount = intent.getIntExtra(EXTRA_TARGET_SAMPLE_COUNT, FaceRecognitionConfig.DEFAULT_ENROLLMENT_SAMPLE_COUNT).coerceIn(1, 5)
        // Clamped to [1, targetSampleCount], which must already be read; with target 3 and a
        // requested minimum of 4 the minimum becomes 3.
        minimumSampleCount = intent.getIntExtra(EXTRA_MINIMUM_SAMPLE_COUNT, FaceRecognitionConfig.MIN_ENROLLMENT_SAMPLE_COUNT).coerceAtLeast(1)
            .coerceAtMost(targetSampleCount)
        // Not clamped; it is used as is as the postDelayed delay in startPreviewWithAnalysis.
        timeoutMs = intent.getLongExtra(EXTRA_TIMEOUT_MS, FaceRecognitionConfig.DEFAULT_CAPTURE_TIMEOUT_MS)
        includeEmbeddings = intent.getBooleanExtra(EXTRA_INCLUDE_EMBEDDINGS, true)
        includeDisplayPhoto = intent.getBooleanExtra(EXTRA_INCLUDE_DISPLAY_PHOTO, false)
        // Only "back", in any letter case, selects the back lens; null or any other value falls
        // back to front.
        cameraFacing = when (intent.getStringExtra(EXTRA_CAMERA_FACING)?.lowercase()) {
            CAMERA_FACING_BACK -> CAMERA_FACING_BACK
            else -> CAMERA_FACING_FRONT
        }
    }

    private fun cameraSelector(): CameraSelector =
        if (cameraFacing == CAMERA_FACING_BACK) {
            CameraSelector.DEFAULT_BACK_CAMERA
        } else {
            CameraSelector.DEFAULT_FRONT_CAMERA
        }

    /**
     * On tablets (smallest width at least 600dp) the layout size is kept. On phones the width is
     * the screen width minus 64dp, clamped to 220..280, and the height is width times 1.3, clamped
     * to 300..360. A 360dp screen gives 296, then 280 wide and 364, then 360 tall; a 320dp screen
     * gives 256 wide and 332 tall.
     */
    private fun fitCaptureGuideToDevice() {
        if (resources.configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            return
        }

        val density = resources.displayMetrics.density
        // screenWidthDp can be 0 when undefined, so the width is then derived from pixels divided
        // by density, for example 1080 px at density 3 gives 360dp.
        val screenWidthDp = resources.configuration.screenWidthDp
            .takeIf { it > 0 }
            ?: (resources.displayMetrics.widthPixels / density).toInt()
        val guideWidthDp = (screenWidthDp - PHONE_GUIDE_SIDE_MARGIN_DP)
            .coerceIn(PHONE_GUIDE_MIN_WIDTH_DP, PHONE_GUIDE_MAX_WIDTH_DP)
        val guideHeightDp = (guideWidthDp * PHONE_GUIDE_ASPECT_RATIO)
            .toInt()
            .coerceIn(PHONE_GUIDE_MIN_HEIGHT_DP, PHONE_GUIDE_MAX_HEIGHT_DP)

        guideView.layoutParams = guideView.layoutParams.apply {
            // dp sizes become pixels here, for example 280dp at density 2.75 gives 770 px.
            width = (guideWidthDp * density).toInt()
            height = (guideHeightDp * density).toInt()
        }
    }

    private fun startCamera() {
        statusView.text = "Opening camera..."
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so it may touch views and bind to this
        // activity's lifecycle directly.
        providerFuture.addListener({
            try {
                cameraProvider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // Clears any earlier binding so the use cases below can be bound again without
                // conflict.
                cameraProvider?.unbindAll()
                if (captureMode == MODE_CAPTURE) {
                    startPreviewWithAnalysis(preview)
                } else {
                    cameraProvider?.bindToLifecycle(this, cameraSelector(), preview)
                    statusView.text = "Live preview"
                }
                Log.i(tag, "preview camera_bound lens=$cameraFacing mode=$captureMode")
            } catch (error: Exception) {
                // Any failure to get the provider, build or bind ends the run as MODEL_ERROR,
                // using the exception message as the reason when there is one.
                finishWithResult(
                    CaptureRunResult(
                        ok = false,
                        result = "MODEL_ERROR",
                        frames = emptyList(),
                        failureReason = error.message ?: "camera_bind_failed",
                        faceCount = 0
                    )
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startPreviewWithAnalysis(preview: Preview) {
        // The model is loaded and checked before the analyzer exists, so an unavailable model ends
        // the run without binding the camera.
        val model = FaceEmbeddingModel(this)
        faceEmbeddingModel = model
        val modelStatus = model.getModelStatus()
        if (!modelStatus.available) {
            finishWithResult(
                CaptureRunResult(
                    ok = false,
                    result = "MODEL_ERROR",
                    frames = emptyList(),
                    failureReason = modelStatus.failureReason ?: "model_unavailable",
                    faceCount = 0
                )
            )
            return
        }

        // KEEP_ONLY_LATEST, together with the processingFrame check below, means slow embedding
        // drops frames rather than queuing them.
        imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { analysis ->
                analysis.setAnalyzer(analysisExecutor) { image ->
                    if (completed.get()) {
                        image.close()
                        return@setAnalyzer
                    }
                    // Only one frame is analyzed at a time; frames arriving meanwhile are dropped.
                    if (!processingFrame.compareAndSet(false, true)) {
                        image.close()
                        return@setAnalyzer
                    }
                    // The completion callback runs on analysisExecutor, so processingFrame is
                    // released there and the UI updates are posted to the main handler.
                    processImageProxy(image) { frameResult ->
                        processingFrame.set(false)
                        if (frameResult.ok && frameResult.frame != null) {
                            frames.add(frameResult.frame)
                            mainHandler.post {
                                statusView.text = "Face detected"
                                progressView.text = "${frames.size} / $targetSampleCount"
                            }
                            Log.i(tag, "preview frame accepted count=${frames.size} faceCount=${frameResult.faceCount}")
                            // Reaching the target finishes at once with a copy of the list; a
                            // timeout or a second frame that also passes this check afterwards is
                            // ignored by finishWithResult.
                            if (frames.size >= targetSampleCount) {
                                finishWithResult(CaptureRunResult(ok = true, result = "SUCCESS", frames = frames.toList(), faceCount = 1))
                            }
                        } else {
                            lastFailure = CaptureRunResult(
                                ok = false,
                                result = frameResult.result,
                                frames = emptyList(),
                                failureReason = frameResult.failureReason,
                                faceCount = frameResult.faceCount
                            )
                            mainHandler.post {
                                statusView.text = frameFailureLabel(frameResult.result)
                                progressView.text = "${frames.size} / $targetSampleCount"
                            }
                        }
                    }
                }
            }

        // checkNotNull throws if the analysis use case is missing, which would escape to the catch
        // in startCamera as a bind failure.
        cameraProvider?.bindToLifecycle(this, cameraSelector(), preview, checkNotNull(imageAnalysis) { "image_analysis_unavailable" })
        statusView.text = "Position one worker inside the guide"
        // The timer starts when the use cases are bound and is not cancelled. With target 5,
        // minimum 3 and 4 frames accepted by then, the run succeeds with those 4; with 2 it
        // reports lastFailure.
        mainHandler.postDelayed({
            val enough = frames.toList()
            if (enough.size >= minimumSampleCount) {
                finishWithResult(CaptureRunResult(ok = true, result = "SUCCESS", frames = enough, faceCount = 1))
            } else {
                finishWithResult(lastFailure)
            }
        }, timeoutMs)
    }

    /**
     * The ImageProxy is closed on every path (missing image, the finally after success, or the
     * failure listener), and completion is called once per path so processingFrame is always
     * released.
     */
    private fun processImageProxy(image: ImageProxy, completion: (SingleFrameResult) -> Unit) {
        val mediaImage = image.image
        if (mediaImage == null) {
            image.close()
            completion(
                SingleFrameResult(
                    ok = false,
                    result = "MODEL_ERROR",
                    frame = null,
                    failureReason = "camera_image_unavailable",
                    faceCount = 0
                )
            )
            return
        }

        // Passing the rotation lets the detector read the frame upright whatever the sensor
        // orientation.
        val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        val detectionStartedAt = System.currentTimeMillis()
        faceDetector.process(inputImage)
            .addOnSuccessListener(analysisExecutor) { faces ->
                val frameResult = try {
                    val faceDetectionMs = System.currentTimeMillis() - detectionStartedAt
                    val detection = classifyFaces(faces)
                    // Any classification other than SUCCESS rejects the frame without cropping or
                    // embedding, keeping the result, reason and face count from the classifier.
                    if (detection.result != "SUCCESS") {
                        SingleFrameResult(
                            ok = false,
                            result = detection.result,
                            frame = null,
                            failureReason = detection.failureReason,
                            faceCount = detection.faceCount
                        )
                    } else {
                        // The display photo is made only while no frame has been accepted yet, so
                        // at most the first stored frame carries one.
                        val displayPhotoDataUrl = if (includeDisplayPhoto && frames.isEmpty()) {
                            faceImagePreprocessor.createDisplayPhotoDataUrl(image, faces.first().boundingBox)
                        } else {
                            null
                        }
                        val cropStartedAt = System.currentTimeMillis()
                        // The crop uses the bounding box of the first detected face.
                        val pixels = faceImagePreprocessor.preprocessImageProxy(image, faces.first().boundingBox)
                        val cropPreprocessingMs = System.currentTimeMillis() - cropStartedAt
                        // An empty crop is refused by embed as invalid_preprocessed_face_size.
                        val embedding = faceEmbeddingModel?.embed(pixels) ?: FaceEmbeddingModel.EmbeddingResult(
                            ok = false,
                            failureReason = "model_unavailable"
                        )
                        if (!embedding.ok) {
                            SingleFrameResult(
                                ok = false,
                                result = "MODEL_ERROR",
                                frame = null,
                                failureReason = embedding.failureReason ?: "embedding_failed",
                                faceCount = faces.size
                            )
                        } else {
                            // The model's own timing is kept and the detection and crop durations
                            // measured here are filled in.
                            val timing = embedding.timing.copy(
                                faceDetectionMs = faceDetectionMs,
                                cropPreprocessingMs = cropPreprocessingMs
                            )
                            SingleFrameResult(
                                ok = true,
                                result = "SUCCESS",
                                frame = CapturedFaceFrame(
                                    embedding = embedding.embedding,
                                    faceCount = faces.size,
                                    displayPhotoDataUrl = displayPhotoDataUrl,
                                    timing = timing
                                ),
                                failureReason = null,
                                faceCount = faces.size
                            )
                        }
                    }
                } catch (error: Exception) {
                    // Any exception from detection handling, preprocessing or embedding becomes a
                    // MODEL_ERROR frame; the finally block closes the image before completion
                    // runs.
                    SingleFrameResult(
                        ok = false,
                        result = "MODEL_ERROR",
                        frame = null,
                        failureReason = error.message ?: "frame_processing_failed",
                        faceCount = 0
                    )
                } finally {
                    image.close()
                }
                // Called outside the try, so an exception thrown by the completion callback is not
                // turned into a frame failure here.
                completion(frameResult)
            }
            .addOnFailureListener(analysisExecutor) { error ->
                image.close()
                completion(
                    SingleFrameResult(
                        ok = false,
                        result = "MODEL_ERROR",
                        frame = null,
                        failureReason = error.message ?: "face_detection_failed",
                        faceCount = 0
                    )
                )
            }
    }

    /**
     * A new FaceDetectionAnalyzer is made for each frame and given only the number of faces.
     */
    private fun classifyFaces(faces: List<Face>) = FaceDetectionAnalyzer().classifyFaceCount(faces.size)

    /**
     * Any result other than NO_FACE or MULTIPLE_FACES, including MODEL_ERROR, shows the generic
     * blocked label.
     */
    private fun frameFailureLabel(result: String): String =
        when (result) {
            "NO_FACE" -> "No face detected"
            "MULTIPLE_FACES" -> "One worker only"
            else -> "Capture blocked"
        }

    /**
     * A cancel is reported as MODEL_ERROR; only the reason string tells it apart from a model or
     * camera failure.
     */
    private fun finishCancelled(reason: String) {
        finishWithResult(
            CaptureRunResult(
                ok = false,
                result = "MODEL_ERROR",
                frames = emptyList(),
                failureReason = reason,
                faceCount = 0
            )
        )
    }

    /**
     * May be called from the analysis thread or the main thread; the first compareAndSet wins and
     * later calls return at once.
     */
    private fun finishWithResult(result: CaptureRunResult) {
        if (!completed.compareAndSet(false, true)) return
        Log.i(tag, "preview complete result=${result.result} frames=${result.frames.size} faceCount=${result.faceCount} failure=${result.failureReason}")
        // Teardown and finish are posted to the main thread. RESULT_OK is set even for failures,
        // so the caller must read the result field of the JSON.
        mainHandler.post {
            imageAnalysis?.clearAnalyzer()
            cameraProvider?.unbindAll()
            val data = Intent().putExtra(EXTRA_RESULT_JSON, captureResultToJson(result).toString())
            setResult(RESULT_OK, data)
            finish()
        }
    }

    /**
     * No CaptureRunResult built here sets cameraFacing, so the activity's lens setting is what is
     * written. org.json drops a key put with a null value, so failureReason is absent on success.
     */
    private fun captureResultToJson(result: CaptureRunResult): JSONObject =
        JSONObject().apply {
            put("result", result.result)
            put("failureReason", result.failureReason)
            put("faceCount", result.faceCount)
            put("modelId", FaceRecognitionConfig.MODEL_ID)
            put("modelVersion", FaceRecognitionConfig.MODEL_VERSION)
            put("embeddingDimension", FaceRecognitionConfig.EMBEDDING_DIMENSION)
            put("cameraFacing", result.cameraFacing ?: cameraFacing)
            put("frames", framesToJson(result.frames))
        }

    private fun framesToJson(frames: List<CapturedFaceFrame>): JSONArray =
        JSONArray().apply {
            frames.forEach { frame ->
                put(JSONObject().apply {
                    put("faceCount", frame.faceCount)
                    put("timing", timingToJson(frame.timing))
                    // Embeddings are left out when includeEmbeddings is false, and a blank display
                    // photo is left out like a missing one.
                    if (includeEmbeddings) put("embedding", floatArrayToJson(frame.embedding))
                    frame.displayPhotoDataUrl?.takeIf { it.isNotBlank() }?.let {
                        put("displayPhotoDataUrl", it)
                    }
                })
            }
        }

    private fun timingToJson(timing: FaceTiming): JSONObject =
        JSONObject().apply {
            put("cameraAcquisitionMs", timing.cameraAcquisitionMs)
            put("faceDetectionMs", timing.faceDetectionMs)
            put("cropPreprocessingMs", timing.cropPreprocessingMs)
            put("liteRtInferenceMs", timing.liteRtInferenceMs)
            put("matchingMs", timing.matchingMs)
            put("bridgeHandoffMs", timing.bridgeHandoffMs)
        }

    private fun floatArrayToJson(values: FloatArray): JSONArray =
        JSONArray().apply { values.forEach { put(it as Any) } }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Outcome of the whole run, turned into the JSON returned to the caller.
     */
    private data class CaptureRunResult(
        val ok: Boolean,
        val result: String,
        val frames: List<CapturedFaceFrame> = emptyList(),
        val failureReason: String? = null,
        val faceCount: Int = 0,
        val cameraFacing: String? = null
    )

    /**
     * Outcome of one analyzed frame, passed from processImageProxy to the analyzer's completion
     * callback.
     */
    private data class SingleFrameResult(
        val ok: Boolean,
        val result: String,
        val frame: CapturedFaceFrame? = null,
        val failureReason: String? = null,
        val faceCount: Int = 0
    )

    /**
     * One accepted sample; the embedding is a FloatArray, so data-class equality compares it by
     * reference.
     */
    private data class CapturedFaceFrame(
        val embedding: FloatArray,
        val faceCount: Int,
        val displayPhotoDataUrl: String? = null,
        val timing: FaceTiming
    )

    companion object {
        /** The screen and the plugin's attendance and enrollment frames detect faces alike. */
        fun createFaceDetector(): FaceDetector =
            FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .build()
            )

        /**
         * Intent extra keys read by readIntentOptions and onCreate; EXTRA_RESULT_JSON names the
         * string extra returned to the caller.
         */
        const val EXTRA_MODE = "mode"
        const val EXTRA_CAMERA_FACING = "cameraFacing"
        const val EXTRA_RESULT_JSON = "faceCaptureResultJson"
        const val EXTRA_TARGET_SAMPLE_COUNT = "targetSampleCount"
        const val EXTRA_MINIMUM_SAMPLE_COUNT = "minimumSampleCount"
        const val EXTRA_TIMEOUT_MS = "timeoutMs"
        const val EXTRA_INCLUDE_EMBEDDINGS = "includeEmbeddings"
        const val EXTRA_INCLUDE_DISPLAY_PHOTO = "includeDisplayPhoto"
        const val EXTRA_CAPTURE_TITLE = "captureTitle"
        /**
         * Only MODE_CAPTURE turns on analysis; any other value behaves as MODE_PREVIEW.
         */
        const val MODE_PREVIEW = "preview"
        const val MODE_CAPTURE = "capture"
        const val CAMERA_FACING_FRONT = "front"
        const val CAMERA_FACING_BACK = "back"

        /**
         * Matched in onRequestPermissionsResult to recognise this activity's camera permission
         * request.
         */
        private const val CAMERA_PERMISSION_REQUEST = 9401
        /**
         * Screens whose smallest width is at least this many dp keep the guide's layout size.
         */
        internal const val TABLET_SMALLEST_WIDTH_DP = 600
        private const val PHONE_GUIDE_ASPECT_RATIO = 1.3f
        private const val PHONE_GUIDE_SIDE_MARGIN_DP = 64
        private const val PHONE_GUIDE_MIN_WIDTH_DP = 220
        private const val PHONE_GUIDE_MAX_WIDTH_DP = 280
        private const val PHONE_GUIDE_MIN_HEIGHT_DP = 300
        private const val PHONE_GUIDE_MAX_HEIGHT_DP = 360
    }
}
