/*
 * Runs a face crop through one or more TensorFlow Lite anti-spoofing models and decides whether
 * the face looks live. getModelStatus opens and checks each configured model once and caches the
 * verdict. evaluate relies on that verdict, then feeds each model a crop sized for it and turns
 * each output into probabilities with softmax. It averages those probabilities across models and
 * compares the live-class value against the configured threshold. Interpreters are kept per asset
 * path until close releases them and clears the cached status.
 */
package com.obdanex.app.face

import android.content.Context
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.system.measureTimeMillis
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

class FaceAntiSpoofModel(
    private val context: Context,
    private val preprocessor: FaceImagePreprocessor = FaceImagePreprocessor(),
) {
    /**
     * Keyed by asset path; filled lazily by getOrCreateInterpreter and emptied only by close.
     */
    private val interpreters: MutableMap<String, Interpreter> = linkedMapOf()
    /**
     * Holds the first computed status, failures included, so a missing or malformed model is not
     * retried until close resets it.
     */
    private var cachedStatus: AntiSpoofStatus? = null

    fun getModelStatus(): AntiSpoofStatus {
        cachedStatus?.let { return it }

        val modelFiles = FaceRecognitionConfig.ANTI_SPOOF_MODEL_ASSET_PATHS.map { assetPath ->
            try {
                val interpreter = getOrCreateInterpreter(assetPath)
                val inputTensor = interpreter.getInputTensor(0)
                val outputTensor = interpreter.getOutputTensor(0)
                val inputShape = inputTensor.shape()
                val outputShape = outputTensor.shape()
                // Expects NHWC input with batch 1 and three channels, a shape such as [1, 80, 80,
                // 3]; evaluate later reads height from index 1 and width from index 2.
                val rankFourInput = inputShape.size == 4 && inputShape[0] == 1 && inputShape[3] == 3
                val positiveInputSize = inputShape.getOrNull(1)?.let { it > 0 } == true &&
                    inputShape.getOrNull(2)?.let { it > 0 } == true
                // Product of all output dimensions, so [1, 3] gives 3 scores; a zero dimension
                // makes it 0 and fails the check below.
                val labelCount = outputShape.fold(1) { acc, value -> acc * value }

                when {
                    inputTensor.dataType() != DataType.FLOAT32 -> AntiSpoofModelFileStatus(
                        assetPath = assetPath,
                        available = false,
                        failureReason = "invalid_input_tensor_type",
                    )
                    outputTensor.dataType() != DataType.FLOAT32 -> AntiSpoofModelFileStatus(
                        assetPath = assetPath,
                        available = false,
                        failureReason = "invalid_output_tensor_type",
                    )
                    !rankFourInput || !positiveInputSize -> AntiSpoofModelFileStatus(
                        assetPath = assetPath,
                        available = false,
                        failureReason = "invalid_input_tensor_shape",
                    )
                    labelCount <= 0 -> AntiSpoofModelFileStatus(
                        assetPath = assetPath,
                        available = false,
                        failureReason = "invalid_output_tensor_shape",
                    )
                    else -> AntiSpoofModelFileStatus(
                        assetPath = assetPath,
                        available = true,
                        inputTensorShape = inputShape.toList(),
                        outputTensorShape = outputShape.toList(),
                    )
                }
            } catch (error: Exception) {
                // An asset that cannot be opened or loaded lands here. getOrPut stores nothing
                // when its builder throws, so no broken interpreter is kept.
                AntiSpoofModelFileStatus(
                    assetPath = assetPath,
                    available = false,
                    failureReason = error.message ?: "anti_spoof_model_asset_missing",
                )
            }
        }

        // A single unusable model makes the whole check unavailable, and only the first failing
        // file's reason is reported.
        val firstFailure = modelFiles.firstOrNull { !it.available }
        val status = AntiSpoofStatus(
            available = firstFailure == null,
            failureReason = firstFailure?.failureReason,
            modelName = FaceRecognitionConfig.ANTI_SPOOF_MODEL_ID,
            implementationName = FaceRecognitionConfig.ANTI_SPOOF_MODEL_VERSION,
            scoreThreshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
            modelFiles = modelFiles,
        )
        cachedStatus = status
        return status
    }

    fun evaluate(
        imageProxy: ImageProxy,
        faceBounds: Rect,
    ): AntiSpoofResult {
        val status = getModelStatus()
        // Inference never runs without a passing status, so the shape reads below can index
        // inputShape[1] and [2].
        if (!status.available) {
            return AntiSpoofResult(
                verified = false,
                checkResult = "unavailable",
                threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                failureReason = status.failureReason ?: "anti_spoof_model_unavailable",
            )
        }

        return try {
            // Stays null until the first model returns; its size then fixes the class count that
            // every later model must match.
            var aggregateProbabilities: FloatArray? = null
            var modelCount = 0
            var elapsedMs = 0L
            FaceRecognitionConfig.ANTI_SPOOF_MODEL_ASSET_PATHS.forEach { assetPath ->
                val interpreter = getOrCreateInterpreter(assetPath)
                val inputTensor = interpreter.getInputTensor(0)
                val outputTensor = interpreter.getOutputTensor(0)
                val inputShape = inputTensor.shape()
                val outputShape = outputTensor.shape()
                val inputHeight = inputShape[1]
                val inputWidth = inputShape[2]
                // Each model gets its own crop at its own input size and face crop scale,
                // requested as BGR with the configured mean and scale passed on.
                val modelInput = preprocessor.preprocessImageProxyForModel(
                    imageProxy = imageProxy,
                    faceBounds = faceBounds,
                    inputWidth = inputWidth,
                    inputHeight = inputHeight,
                    mean = FaceRecognitionConfig.ANTI_SPOOF_INPUT_MEAN,
                    scale = FaceRecognitionConfig.ANTI_SPOOF_INPUT_SCALE,
                    faceCropScale = cropScaleForModel(assetPath),
                    bgr = true,
                )
                // The return inside this inline forEach leaves evaluate itself, so one failed
                // preprocess stops all remaining models.
                if (modelInput.isEmpty()) {
                    return AntiSpoofResult(
                        verified = false,
                        checkResult = "failed",
                        threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                        failureReason = "anti_spoof_preprocess_failed",
                    )
                }
                // Four bytes per float, in native byte order as TensorFlow Lite expects for direct
                // buffers.
                val inputBuffer = ByteBuffer
                    .allocateDirect(modelInput.size * FLOAT_BYTE_SIZE)
                    .order(ByteOrder.nativeOrder())
                modelInput.forEach { value -> inputBuffer.putFloat(value) }
                // putFloat moved the position to the end; rewinding lets the interpreter read the
                // input from its start.
                inputBuffer.rewind()
                val outputSize = outputShape.fold(1) { acc, value -> acc * value }
                val outputBuffer = ByteBuffer
                    .allocateDirect(outputSize * FLOAT_BYTE_SIZE)
                    .order(ByteOrder.nativeOrder())
                // Only the inference itself counts towards the reported latency
                elapsedMs += measureTimeMillis { interpreter.run(inputBuffer, outputBuffer) }
                outputBuffer.rewind()
                val outputValues = FloatArray(outputSize) { outputBuffer.float }
                // Softmax puts each model's output on the same footing before pooling: values in
                // 0..1 that sum to 1.
                val probabilities = softmax(outputValues)
                val aggregate = aggregateProbabilities
                    ?: FloatArray(probabilities.size).also { aggregateProbabilities = it }
                // Models that disagree on class count, for example one with 3 outputs and one with
                // 2, end the check as failed rather than mixing indices.
                if (aggregate.size != probabilities.size) {
                    return AntiSpoofResult(
                        verified = false,
                        checkResult = "failed",
                        threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                        failureReason = "anti_spoof_output_shape_mismatch",
                    )
                }
                probabilities.indices.forEach { index ->
                    aggregate[index] += probabilities[index]
                }
                modelCount++
            }

            val pooledProbabilities = aggregateProbabilities
            // Covers an empty asset path list, where the loop never runs and nothing is summed.
            if (pooledProbabilities == null || modelCount <= 0 || pooledProbabilities.isEmpty()) {
                return AntiSpoofResult(
                    verified = false,
                    checkResult = "failed",
                    threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                    latencyMs = elapsedMs,
                    failureReason = "anti_spoof_no_model_output",
                )
            }

            // Average the summed probabilities over the models that ran
            val averageModels = modelCount.toFloat()
            // For example, live-class probabilities of 0.9 and 0.7 from two models sum to 1.6 and
            // average to 0.8. The clamp only guards against rounding just outside 0..1.
            pooledProbabilities.indices.forEach { index ->
                pooledProbabilities[index] = (pooledProbabilities[index] / averageModels).coerceIn(0f, 1f)
            }

            // maxByOrNull keeps the first index on ties, so [0.5, 0.5] predicts class 0. The -1
            // fallback would appear only for an empty array, which the check above already
            // excludes.
            val predictedClass = pooledProbabilities.indices.maxByOrNull { pooledProbabilities[it] } ?: -1
            // Class index 1 is the live face class
            val realClassIndex = FaceRecognitionConfig.ANTI_SPOOF_LIVE_CLASS_INDEX.coerceIn(0, pooledProbabilities.lastIndex)
            val realScore = pooledProbabilities[realClassIndex]
            // Both conditions are needed. With three classes such as [0.35, 0.40, 0.25], the live
            // index 1 wins, yet 0.40 may still fall short of the threshold, which gives
            // score_below_threshold.
            val verified = predictedClass == realClassIndex && realScore >= FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD
            AntiSpoofResult(
                verified = verified,
                checkResult = when {
                    verified -> "passed"
                    predictedClass != realClassIndex -> "spoof_suspected_class_$predictedClass"
                    else -> "score_below_threshold"
                },
                score = realScore,
                threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                latencyMs = elapsedMs,
                failureReason = when {
                    verified -> null
                    predictedClass != realClassIndex -> "anti_spoof_predicted_spoof_class_$predictedClass"
                    else -> "anti_spoof_score_below_threshold"
                },
            )
        } catch (error: Exception) {
            // An exception thrown during preprocessing or inference ends here without a latency
            // value, since elapsedMs is local to the try block.
            AntiSpoofResult(
                verified = false,
                checkResult = "failed",
                threshold = FaceRecognitionConfig.ANTI_SPOOF_DEFAULT_THRESHOLD,
                failureReason = error.message ?: "anti_spoof_inference_failed",
            )
        }
    }

    /**
     * Closes every cached interpreter and forgets the status, so the next getModelStatus or
     * evaluate reopens the assets from scratch.
     */
    fun close() {
        interpreters.values.forEach { it.close() }
        interpreters.clear()
        cachedStatus = null
    }

    private fun softmax(values: FloatArray): FloatArray {
        // Subtracting the maximum keeps exp from overflowing. For example, [2, 0] gives exps 1 and
        // about 0.135, a total of about 1.135, and probabilities of about 0.881 and 0.119.
        val maxValue = values.maxOrNull() ?: 0f
        val exps = values.map { value -> Math.exp((value - maxValue).toDouble()) }
        val total = exps.sum()
        // An empty input has a total of 0 and yields an empty array. A NaN output also fails this
        // test and yields all zeros.
        return if (total > 0.0) {
            FloatArray(values.size) { index -> (exps[index] / total).toFloat() }
        } else {
            FloatArray(values.size)
        }
    }

    private fun getOrCreateInterpreter(assetPath: String): Interpreter =
        interpreters.getOrPut(assetPath) { Interpreter(loadMappedModel(assetPath)) }

    /**
     * Only the asset equal to the 4.0 path gets the 4.0 crop scale; every other path gets the 2.7
     * scale.
     */
    private fun cropScaleForModel(assetPath: String): Float =
        if (assetPath == FaceRecognitionConfig.ANTI_SPOOF_MODEL_SCALE_4_0_ASSET_PATH) {
            FaceRecognitionConfig.ANTI_SPOOF_SCALE_4_0
        } else {
            FaceRecognitionConfig.ANTI_SPOOF_SCALE_2_7
        }

    @Throws(IOException::class)
    private fun loadMappedModel(assetPath: String): MappedByteBuffer {
        // openFd works only for assets stored uncompressed in the package and throws otherwise,
        // which getModelStatus records as a failed file.
        val assetFile = context.assets.openFd(assetPath)
        // Closing the stream and descriptor afterwards is fine, because a mapped buffer stays
        // valid independently of the channel that created it.
        return FileInputStream(assetFile.fileDescriptor).use { stream ->
            assetFile.use {
                stream.channel.map(FileChannel.MapMode.READ_ONLY, assetFile.startOffset, assetFile.declaredLength)
            }
        }
    }

    companion object {
        private const val FLOAT_BYTE_SIZE = 4
    }
}
