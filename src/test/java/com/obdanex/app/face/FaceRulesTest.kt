/*
 * Checks five parts of the face kiosk under Robolectric: template matching, liveness over a series
 * of frames, the keyed diagnostic journal, ownership of the camera preview, and enrollment
 * diagnostics. Each test builds its objects fresh, so no state passes between tests. The journal
 * test writes into a new temporary folder with a new AES key. The lifecycle and diagnostics tests
 * collect the events they emit in local lists and assert on those.
 */
package com.obdanex.app.face

import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import java.nio.file.Files
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceRulesTest {
    private fun unit(index: Int) = FloatArray(512).also { it[index] = 1f }

    private fun candidate(workerId: String, embedding: FloatArray) = FaceTemplateCandidate(workerId, embedding, "m", "v")

    @Test
    fun theMatcherNeedsTheThresholdAndAMarginOverAnotherWorker() {
        val matcher = FaceTemplateMatcher()
        // The probe is [1, 0.5, 0…]. Its cosine with unit(0) is 1/√1.25 ≈ 0.89, above the 0.75
        // threshold used below. Its cosine with unit(2) is 0, so only w-1 is close.
        val probe = FloatArray(512).also { it[0] = 1f; it[1] = 0.5f }

        assertEquals("w-1", matcher.match(probe, listOf(candidate("w-1", unit(0)), candidate("w-2", unit(2))), 0.75f).workerId)
        // The second template, [1, 0.4, 0…], has a cosine of about 0.997 with the probe. Both
        // workers are then near the probe, and the match is refused rather than given to either.
        assertEquals("second_worker_margin_too_small", matcher.match(probe, listOf(candidate("w-1", unit(0)), candidate("w-2", probe.copyOf().also { it[1] = 0.4f })), 0.75f).failureReason)
        // unit(1) has a cosine of 0.5/√1.25 ≈ 0.45 with the probe, below 0.75.
        assertEquals("low_confidence", matcher.match(probe, listOf(candidate("w-1", unit(1))), 0.75f).failureReason)
        assertEquals("template_dimension_mismatch", matcher.match(probe, listOf(candidate("w-1", FloatArray(128))), 0.75f).failureReason)
    }

    @Test
    fun livenessPassesOnStableFramesSoonerOnceTheHeadMoved() {
        val tracker = FaceLivenessTracker()
        fun frame(yaw: Float = 0f) = tracker.evaluate(Face(Rect(0, 0, 10, 10), headEulerAngleY = yaw))

        assertEquals(listOf(false, false, false, false, true), List(5) { frame().passed })
        tracker.reset()
        // After a turned head (yaw 40) first asks for position, the third still frame passes. That
        // is sooner than the fifth still frame needed above.
        assertEquals(
            listOf("position_required", "stabilizing", "stabilizing", "passive_motion_passed"),
            listOf(frame(yaw = 40f), frame(), frame(), frame()).map { it.status },
        )
    }

    @Test
    fun theJournalKeepsEachScopesRecordsAndMergesLiveOnesOnce() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val journal = KioskDiagnosticJournal(Files.createTempDirectory("journal").toFile(), key)
        journal.prepareForWrites()
        journal.append("42:admin-1", "A")
        journal.append("42:admin-1", "B")
        journal.append("kiosk", "C")

        val saved = journal.read("42:admin-1").records
        assertEquals(listOf("A", "B"), saved)
        // Duplicates are counted. Of the live B, B and D, one B matches the saved B and the other
        // B is kept, giving A, B, B, D.
        assertEquals(listOf("A", "B", "B", "D"), KioskDiagnosticJournal.mergeLiveRecords(saved, listOf("B", "B", "D")))
    }

    @Test
    fun attendanceCannotTakeThePreviewFromEnrollment() {
        val events = mutableListOf<String>()
        val lifecycle = KioskPreviewLifecycle({ 0L }) { owner, event, _ -> events += "${owner.mode}:$event" }

        val enrollment = lifecycle.claim("enrollment", emptyMap())
        assertNull(lifecycle.claim("attendance", emptyMap()))
        assertTrue(lifecycle.owns(enrollment))
        assertTrue(lifecycle.remove(enrollment!!, "done"))
        val attendance = lifecycle.claim("attendance", emptyMap())
        // An enrollment claim, unlike the attendance one, takes the preview away. The attendance
        // owner gets a preview_replaced event just before the last event.
        lifecycle.claim("enrollment", emptyMap())
        assertFalse(lifecycle.owns(attendance))
        assertEquals("attendance:preview_replaced", events[events.size - 2])
    }

    @Test
    fun enrollmentDiagnosticsCountEachFrameOnceAndNoneAfterCompletion() {
        val accepted = mutableListOf<Any?>()
        val diagnostics = EnrollmentCaptureDiagnostics("a-1", "front", 2, 1) { event, details ->
            if (event == "enrollment_sample_evaluated") accepted += details["acceptedSampleCount"]
        }
        val first = diagnostics.frameStarted()
        diagnostics.sample(first, true, emptyMap())
        diagnostics.sample(first, true, emptyMap())
        diagnostics.finish("target_reached", 1, true)
        // A frame after finish emits no evaluation, so the list holds only the two events from the
        // first frame.
        diagnostics.sample(diagnostics.frameStarted(), true, emptyMap())

        assertEquals(listOf(1, 1), accepted)
        assertTrue(EnrollmentCaptureDiagnostics.matchesScope(null, null, "anything"))
        assertFalse(EnrollmentCaptureDiagnostics.matchesScope("admin-1", "042", "042:admin-1"))
    }
}
