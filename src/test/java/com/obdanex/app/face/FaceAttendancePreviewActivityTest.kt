/*
 * Checks FaceAttendancePreviewActivity two ways: capture mode through the plugin's openFaceCapture
 * call, fed camera pictures drawn by FaceFrames, and preview mode built directly to watch the
 * status text and the Cancel result.
 */
package com.obdanex.app.face

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.obdanex.app.KioskBridge
import com.obdanex.app.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceAttendancePreviewActivityTest {
    @After
    fun clearSettings() {
        System.clearProperty("kiosk.camera.frames")
    }

    @Test
    fun captureModeReturnsEmbeddingsForOneFaceAndTheReasonOtherwise() {
        val bridge = KioskBridge.launch()
        // Each capture points the camera at a new folder and asks for three samples before
        // timeoutMs runs out.
        fun capture(frames: String, timeoutMs: Int = 2_000): JSONObject {
            System.setProperty("kiosk.camera.frames", frames)
            val options = JSONObject().put("mode", "capture").put("targetSampleCount", 3).put("timeoutMs", timeoutMs)
            return bridge.call("FaceAttendance", "openFaceCapture", options).getJSONObject("data")
        }

        // The single worker face yields three frames, each with a 512-value embedding.
        val success = capture(FaceFrames.folder(FaceFrames.WORKER), timeoutMs = 20_000)
        assertEquals("SUCCESS", success.getString("result"))
        val frames = success.getJSONArray("frames")
        assertEquals(3, frames.length())
        assertEquals(512, frames.getJSONObject(2).getJSONArray("embedding").length())
        // Two faces in one picture give MULTIPLE_FACES; an empty folder list draws pictures with
        // no face, giving NO_FACE.
        assertEquals("MULTIPLE_FACES", capture(FaceFrames.folder(FaceFrames.LEFT, FaceFrames.RIGHT)).getString("result"))
        assertEquals("NO_FACE", capture(FaceFrames.folder()).getString("result"))
    }

    @Test
    fun previewModeShowsTheLivePreviewAndCancelReturnsCancelled() {
        val bridge = KioskBridge.launch()
        val intent = Intent(RuntimeEnvironment.getApplication(), FaceAttendancePreviewActivity::class.java)
            .putExtra(FaceAttendancePreviewActivity.EXTRA_MODE, FaceAttendancePreviewActivity.MODE_PREVIEW)
        val screen = Robolectric.buildActivity(FaceAttendancePreviewActivity::class.java, intent).setup().get()
        val status = screen.findViewById<TextView>(R.id.face_attendance_preview_status)
        // Polls for up to 1,000 rounds; bridge.idle moves the main looper with real time so the
        // camera threads can deliver frames.
        repeat(1_000) { if (status.text != "Live preview") bridge.idle(10) }
        assertEquals("Live preview", status.text)

        screen.findViewById<android.view.View>(R.id.face_attendance_preview_cancel).performClick()
        // Runs the main looper's queued work so the click's result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        val result = JSONObject(shadowOf(screen).resultIntent.getStringExtra(FaceAttendancePreviewActivity.EXTRA_RESULT_JSON)!!)
        assertEquals("face_capture_cancelled", result.getString("failureReason"))
    }
}
