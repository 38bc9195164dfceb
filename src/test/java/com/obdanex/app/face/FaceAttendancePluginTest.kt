/*
 * Drives the FaceAttendance plugin through the running app: each test gets a launched KioskBridge
 * from @Before and sends plugin calls whose answers carry success plus data or an error. System
 * properties pick how the app's surroundings behave during the calls: kiosk.capture.cancel makes
 * KioskBridge tap Cancel on the capture screen, while kiosk.biometric.prompt and
 * kiosk.camera.frames set the prompt outcome and the camera pictures. @After clears all three so
 * one test's setting cannot reach the next. Two tests skip the bridge: one feeds frames straight
 * into onEnrollmentFrame with its shared counters, the other calls the private
 * evaluateKioskValidation by reflection.
 */
package com.obdanex.app.face

import android.Manifest
import com.obdanex.app.KioskBridge
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceAttendancePluginTest {
    private lateinit var bridge: KioskBridge
    /**
     * Looks the plugin up from the launched activity's bridge on every read, so it always names
     * the instance that serves the calls.
     */
    private val plugin get() = bridge.activity.bridge.getPlugin("FaceAttendance").instance as FaceAttendancePlugin

    @Before
    fun launch() {
        bridge = KioskBridge.launch()
    }

    @After
    fun clearSettings() {
        // Properties are JVM-wide, so a leftover value would change the behaviour of later tests
        // in the same run.
        listOf("kiosk.capture.cancel", "kiosk.biometric.prompt", "kiosk.camera.frames").forEach(System::clearProperty)
    }

    private fun call(method: String, options: JSONObject = JSONObject()) = bridge.call("FaceAttendance", method, options)

    @Test
    fun openFaceCaptureStartsTheScreenWithTheCallOptionsAndResolvesItsResult() {
        // KioskBridge sees this property, taps the preview screen's Cancel button and hands the
        // screen's result back to the plugin.
        System.setProperty("kiosk.capture.cancel", "true")

        val result = call("openFaceCapture", JSONObject().put("mode", "preview").put("cameraFacing", "back").put("targetSampleCount", 2)).getJSONObject("data")

        // A cancelled capture still answers success; the outcome sits in data as MODEL_ERROR with
        // the reason face_capture_cancelled, and cameraFacing echoes the requested back camera.
        assertEquals("MODEL_ERROR", result.getString("result"))
        assertEquals("face_capture_cancelled", result.getString("failureReason"))
        assertEquals("back", result.getString("cameraFacing"))
    }

    @Test
    fun getModelStatusReportsTheWarmedEmbeddingModelAndEachAntiSpoofFile() {
        val status = call("getModelStatus").getJSONObject("data")

        assertTrue(status.getBoolean("available"))
        // The model must be loaded for this status: facenet_512 with 512-value embeddings, plus
        // two anti-spoof model files.
        assertEquals("facenet_512", status.getString("modelId"))
        assertEquals(512, status.getInt("embeddingDimension"))
        val antiSpoof = status.getJSONObject("antiSpoof")
        assertTrue(antiSpoof.getBoolean("available"))
        assertEquals(2, antiSpoof.getJSONArray("modelFiles").length())
    }

    @Test
    fun setFaceTemplatesReplacesTheCacheAndRejectsAnUnreadableEmbedding() {
        // 512 values from 0/512 to 511/512 joined by commas, the text form setFaceTemplates reads.
        val embedding = FloatArray(512) { it / 512f }.joinToString(",")
        val template = JSONObject().put("workerId", "w-1").put("embedding", embedding)

        // One template in gives templateCount 1; clearFaceTemplates then empties the cache so the
        // next call starts from nothing.
        assertEquals(1, call("setFaceTemplates", JSONObject().put("templates", JSONArray().put(template))).getJSONObject("data").getInt("templateCount"))
        assertTrue(call("clearFaceTemplates").getJSONObject("data").getBoolean("ok"))
        // template.put changes the same object, so the embedding becomes "0.1,x"; the unparseable
        // value makes the whole call fail rather than answer with data.
        assertFalse(call("setFaceTemplates", JSONObject().put("templates", JSONArray().put(template.put("embedding", "0.1,x")))).getBoolean("success"))
    }

    @Test
    fun cameraJobsAnswerWithoutPermissionAndAtTheirDeadlineWithoutFrames() {
        // The also block runs after the call returns, so this first capture still had permission
        // and answers success; only the validation below meets the denied camera.
        val denied = call("captureFaceEmbeddings").also { shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA) }
        assertTrue(denied.getBoolean("success"))
        assertEquals("camera_permission_denied", call("runKioskValidation").getJSONObject("data").getString("failureReason"))
        // Permission is granted back so the timed calls below reach the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        // No frames property is set, so nothing is seen and the 300 ms deadline ends the job as
        // NO_FACE.
        val enrollment = call("captureFaceEmbeddings", JSONObject().put("timeoutMs", 300)).getJSONObject("data")
        assertEquals("NO_FACE", enrollment.getString("result"))
        assertEquals("no_face_detected", enrollment.getString("failureReason"))
        val validation = call("runKioskValidation", JSONObject().put("timeoutMs", 300).put("threshold", 0.2)).getJSONObject("data")
        assertEquals("NO_MATCH", validation.getString("result"))
        // The requested 0.2 is not used as given: the answer reports a threshold of 0.55.
        assertEquals(0.55, validation.getDouble("threshold"), 1e-6)
    }

    @Test
    fun captureFaceEmbeddingsReturnsEachPoseAndValidationMatchesOnlyTheEnrolledWorker() {
        // Every picture in this folder shows the single WORKER face.
        System.setProperty("kiosk.camera.frames", FaceFrames.folder(FaceFrames.WORKER))
        val enrollment = call("captureFaceEmbeddings", JSONObject().put("poses", JSONArray().put("front").put("left")).put("targetSampleCount", 3))
            .getJSONObject("data")
        // On failure the message shows the first 300 characters of the answer to help diagnose it.
        assertEquals(enrollment.toString().take(300), "SUCCESS", enrollment.getString("result"))
        val poses = enrollment.getJSONArray("poses")
        // Poses come back in the order they were asked for.
        assertEquals(listOf("front", "left"), (0 until poses.length()).map { poses.getJSONObject(it).getString("poseId") })
        val embedding = poses.getJSONObject(0).getJSONArray("embeddings").getString(0)
        assertEquals(512, embedding.split(',').size)
        // The first front embedding becomes w-1's only template, so validation can match nothing
        // else.
        call("setFaceTemplates", JSONObject().put("templates", JSONArray().put(JSONObject().put("workerId", "w-1").put("embedding", embedding))))

        // A long timeout leaves room for enough matching frames before the deadline.
        val matched = call("runKioskValidation", JSONObject().put("timeoutMs", 20_000)).getJSONObject("data")
        assertEquals(matched.toString(), "MATCHED", matched.getString("result"))
        assertEquals("w-1", matched.getString("workerId"))
        // STRANGER has the same place and size as WORKER but wears dark glasses and a beard, so
        // validation must refuse it as low_confidence.
        System.setProperty("kiosk.camera.frames", FaceFrames.folder(FaceFrames.STRANGER))
        val refused = call("runKioskValidation", JSONObject().put("timeoutMs", 5_000)).getJSONObject("data")
        assertEquals(refused.toString(), "NO_MATCH", refused.getString("result"))
        assertEquals("low_confidence", refused.getString("failureReason"))
    }

    @Test
    fun getKioskDiagnosticsChecksTheScopeAndMergesRecordsKeptInMemory() {
        // A short validation leaves a native_validation_completed record in memory for the
        // diagnostics below.
        call("runKioskValidation", JSONObject().put("timeoutMs", 200))

        // The scope is companyId:actorId, so 43:admin-1 against company 42 is refused with
        // diagnostic_scope_mismatch.
        val refused = call("getKioskDiagnostics", JSONObject().put("actorId", "admin-1").put("companyId", "42").put("scope", "43:admin-1"))
        assertEquals("diagnostic_scope_mismatch", refused.getJSONObject("data").getString("failureReason"))
        val records = call("getKioskDiagnostics").getJSONObject("data").getJSONArray("records")
        val events = (0 until records.length()).map { records.getJSONObject(it).getString("event") }
        assertTrue(events.toString(), "native_validation_completed" in events)
        // A native_state_emitted record must not be in the merged list, even though validation
        // ran.
        assertFalse("a watching state on ready is filtered", events.contains("native_state_emitted"))
    }

    @Test
    fun verifyDeviceCredentialResolvesOnceAndJournalsTheOutcomeUnderItsScope() {
        // fail-once makes the prompt fail the first attempt and succeed on the next, so one call
        // still resolves SUCCESS.
        System.setProperty("kiosk.biometric.prompt", "fail-once")
        val scope = JSONObject().put("credentialScope", "42:admin-1")

        val verified = call("verifyDeviceCredential", scope).getJSONObject("data")
        assertTrue(verified.getBoolean("ok"))
        assertEquals("SUCCESS", verified.getString("result"))
        System.setProperty("kiosk.biometric.prompt", "cancel")
        val cancelled = call("verifyDeviceCredential", scope).getJSONObject("data")
        assertEquals("device_credential_cancelled", cancelled.getString("failureReason"))

        // With a matching scope only this scope's records come back: SUCCESS, then the cancelled
        // call recorded as FAILED, and no journal failure.
        val diagnostics = call("getKioskDiagnostics", JSONObject().put("actorId", "admin-1").put("companyId", "42").put("scope", "42:admin-1")).getJSONObject("data")
        val records = diagnostics.getJSONArray("records")
        assertFalse(diagnostics.has("journalFailureReason"))
        assertEquals(listOf("SUCCESS", "FAILED"), (0 until records.length()).map { records.getJSONObject(it).getString("result") })
        // Unscoped diagnostics also hold the failed first attempt, journaled as
        // device_biometric_not_matched.
        val journal = call("getKioskDiagnostics").getJSONObject("data").getJSONArray("records").toString()
        assertTrue(journal, "device_biometric_not_matched" in journal)
    }

    @Test
    fun enrollmentFramesAreCountedAndThePoseCompletesOnceAtItsTarget() {
        val captured = AtomicInteger()
        val failures = AtomicInteger()
        val completed = AtomicBoolean(false)
        val embeddings = mutableListOf<String>()
        val best = Ref.ObjectRef<FaceAttendancePlugin.SingleFrameResult?>()
        val bestScore = Ref.ObjectRef<Float?>()
        val completions = mutableListOf<FaceAttendancePlugin.SingleFrameResult?>()
        // Starts as a non-null no-op so that null at the end proves completing the pose cleared
        // its deadline.
        val timeout = Ref.ObjectRef<Function0<Unit?>?>().apply { element = {} }
        val trace = FaceAttendancePlugin.EnrollmentTraceHandle(EnrollmentCaptureDiagnostics("a-1", "front", 2, 1) { _, _ -> })
        // A good frame's embedding is its own score, so the collected strings show which frames
        // were kept; a failed frame is NO_FACE with no embedding.
        fun frame(ok: Boolean, score: Float, sequence: Long) = FaceAttendancePlugin.SingleFrameResult(
            ok, if (ok) "SUCCESS" else "NO_FACE", sequence, embedding = if (ok) floatArrayOf(score) else null, score = score,
        )
        // Arguments the test does not check get fresh objects on every call; the counters, lists
        // and refs the assertions read are shared across deliveries.
        fun deliver(frameResult: FaceAttendancePlugin.SingleFrameResult) = FaceAttendancePlugin.onEnrollmentFrame(
            captured, AtomicBoolean(false), failures, 0L, trace, FaceAttendancePlugin.FaceCameraFacing.FRONT, embeddings, plugin, 0,
            FaceAttendancePlugin.EnrollmentPoseTarget("front", 2, 1, 1_000), Ref.ObjectRef(), AtomicInteger(), completed,
            Ref.ObjectRef(), best, bestScore, { completions += it }, timeout, frameResult,
        )

        // Trace: frame 1 fails (failures 1); frames 2 and 3 add "9.0" and "3.0" and reach the
        // pose's two-sample target, so the pose completes with the best-scoring frame, score 9;
        // frame 4 at score 20 arrives after completion and is ignored.
        deliver(frame(false, 0f, 1))
        deliver(frame(true, 9f, 2))
        deliver(frame(true, 3f, 3))
        deliver(frame(true, 20f, 4))

        assertEquals(1, failures.get())
        assertEquals(listOf("9.0", "3.0"), embeddings)
        assertEquals(listOf(9f), completions.map { it?.score })
        assertTrue(completed.get())
        assertNull("the deadline is stopped", timeout.element)
    }

    @Test
    fun aWorkerWinsWithFourOfTheLastFiveFramesInsideTheWindow() {
        // evaluateKioskValidation is private, so reflection opens it; each frame is a time and a
        // worker id, null for no match, judged at time 10_000.
        val evaluate = FaceAttendancePlugin::class.java.getDeclaredMethod("evaluateKioskValidation", List::class.java, Long::class.java)
            .apply { isAccessible = true }
        fun winner(frames: List<Pair<Long, String?>>) = evaluate.invoke(plugin, frames, 10_000L)

        // Four of the five frames name w-1, all within the window, so w-1 wins.
        assertEquals("w-1", winner(listOf(9_000L to "w-1", 9_100L to null, 9_200L to "w-1", 9_300L to "w-1", 9_400L to "w-1")))
        // Only three frames name w-1 and one names w-2, so no worker wins.
        assertNull(winner(listOf(9_000L to "w-1", 9_100L to "w-2", 9_200L to "w-1", 9_300L to null, 9_400L to "w-1")))
        // The 7_000 frame is 3 s old and drops out, leaving three w-1 frames; 9_000 in the line
        // above, 1 s old, still counted.
        assertNull("frames older than the window do not count", winner(listOf(7_000L to "w-1", 9_200L to "w-1", 9_300L to "w-1", 9_400L to "w-1")))
        // w-1 appears four times, but the last five frames hold only three of them.
        assertNull("only the last five frames count", winner(listOf(9_000L to "w-1", 9_100L to null, 9_200L to null, 9_300L to "w-1", 9_400L to "w-1", 9_500L to "w-1")))
    }
}
