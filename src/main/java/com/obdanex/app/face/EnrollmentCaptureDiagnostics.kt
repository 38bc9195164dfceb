/*
 * Records the diagnostic timeline of one enrollment pose capture by sending events through the
 * injected emit callback, counting evaluated and accepted samples, and reporting health when
 * camera frames, analysis, or main and web heartbeats stop advancing. Callers call frameStarted to
 * get a sequence number, call stage as analysis moves on, and pass that number to sample to close
 * the frame. poll is called repeatedly to detect stalls, and finish emits a single completion
 * summary. The public methods that change state are synchronized on the instance, so they share
 * these fields under one lock.
 */
package com.obdanex.app.face

import java.nio.ByteBuffer
import kotlin.math.sqrt

/**
 * Diagnostics for one enrollment pose capture.
 */
class EnrollmentCaptureDiagnostics(
    private val attemptId: String,
    private val poseId: String,
    private val targetSamples: Int,
    private val minimumSamples: Int,
    private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val emit: (event: String, details: Map<String, Any>) -> Unit,
) {
    private val startedAt = clockMs()
    private var sequence = 0L
    // Non-null only between frameStarted and the matching sample or finish; it marks a frame whose
    // analysis is still running.
    private var activeFrameAt: Long? = null
    private var stageStartedAt = startedAt
    private var lastFrameAt = startedAt
    private var lastMainAt = startedAt
    private var lastWebAt = startedAt
    private var evaluatedSamples = 0
    private var acceptedSamples = 0
    // Highest frame sequence already decided, so late or repeated sample calls are dropped.
    private var lastDecidedSequence = 0L
    private var uiSampleCount = 0
    private var healthFlags: List<String> = emptyList()
    private var analysisStage = "camera_starting"
    private val stageTimings = mutableMapOf<String, Long>()
    private var capturePhase = "capturing"
    private var completed = false
    private var closed = false
    private var inForeground = true
    private var lastForegroundAt = startedAt
    // Counts emit calls that threw; each later event reports the count so far.
    var writeFailures = 0
        private set

    companion object {
        /**
         * Returns true when both ids are null; if only one is null, the result is false. Otherwise
         * both ids must match their patterns and scope must equal "companyId:actorId", e.g.
         * company "12" and actor "ab" need scope "12:ab".
         */
        fun matchesScope(actorId: String?, companyId: String?, scope: String?): Boolean {
            if (actorId == null && companyId == null) return true
            val validActor = actorId?.matches(Regex("[A-Za-z0-9_-]{1,128}")) == true
            val validCompany = companyId?.matches(Regex("[1-9][0-9]{0,15}")) == true
            return validActor && validCompany && scope == "$companyId:$actorId"
        }

        fun luminance(buffer: ByteBuffer, width: Int, height: Int, rowStride: Int, pixelStride: Int, rotation: Int, bounds: IntArray? = null): Map<String, Any?> {
            val unavailable = mapOf("available" to false)
            if (width <= 0 || height <= 0 || rowStride <= 0 || pixelStride <= 0 || rotation !in listOf(0, 90, 180, 270)) return unavailable
            val base = buffer.position()
            // Uses Long arithmetic so the bounds check cannot overflow Int; e.g. base 0, width 3,
            // height 2, rowStride 4, pixelStride 1 gives a last index of 6, which must be below
            // the limit.
            if (base + (height - 1L) * rowStride + (width - 1L) * pixelStride >= buffer.limit()) return unavailable
            // Maps upright coordinates back to the raw (unrotated) luma plane.
            fun px(x: Int, y: Int): Int {
                val ux = if (rotation == 90) y else if (rotation == 180) width - 1 - x else if (rotation == 270) width - 1 - y else x
                val uy = if (rotation == 90) height - 1 - x else if (rotation == 180) height - 1 - y else if (rotation == 270) x else y
                return buffer.get(base + uy * rowStride + ux * pixelStride).toInt() and 0xff
            }
            // Upright dimensions swap for quarter turns; for example, a 640x480 plane at rotation
            // 90 is treated as 480 wide and 640 tall.
            val uw = if (rotation == 90 || rotation == 270) height else width
            val uh = if (rotation == 90 || rotation == 270) width else height
            // Bounds are read as left, top, right, bottom in upright coordinates, with missing
            // entries defaulting to the full frame, and right and bottom clamped to be no smaller
            // than left and top.
            val l = (bounds?.getOrNull(0) ?: 0).coerceIn(0, uw)
            val t = (bounds?.getOrNull(1) ?: 0).coerceIn(0, uh)
            val r = (bounds?.getOrNull(2) ?: uw).coerceIn(l, uw)
            val b = (bounds?.getOrNull(3) ?: uh).coerceIn(t, uh)
            if (r <= l || b <= t) return unavailable
            // Samples about 32 points per axis; a 100-pixel-wide region gets step 3, which yields
            // 34 columns.
            val stepX = maxOf(1, (r - l) / 32)
            val stepY = maxOf(1, (b - t) / 32)
            var count = 0; var dark = 0; var clipped = 0; var sum = 0.0; var sumSq = 0.0
            var lapCount = 0; var lapSum = 0.0; var lapSq = 0.0
            for (y in t until b step stepY) for (x in l until r step stepX) {
                val v = px(x, y); count++; sum += v; sumSq += v.toDouble() * v
                if (v <= 16) dark++; if (v >= 245) clipped++
                if (x > l && x < r - 1 && y > t && y < b - 1) {
                    val lap = px(x - 1, y) + px(x + 1, y) + px(x, y - 1) + px(x, y + 1) - 4 * v
                    lapCount++; lapSum += lap.toDouble(); lapSq += lap.toDouble() * lap
                }
            }
            // count is at least 1 here, because the region is non-empty and the loops start at l
            // and t.
            val mean = sum / count
            fun round(value: Double) = Math.rint(value * 100.0) / 100.0
            // The standard deviation comes from E[v²] minus mean², clamped at zero against
            // rounding error, and values are rounded to two decimals. laplacianVariance is null
            // when the region has no interior points, for example when it is two pixels wide.
            return mapOf("available" to true, "pixelSamples" to count, "regionWidthPx" to r - l, "regionHeightPx" to b - t, "meanLuma" to round(mean), "lumaStdDev" to round(sqrt(maxOf(0.0, sumSq / count - mean * mean))), "darkPixelPercent" to round(dark * 100.0 / count), "darkLumaThreshold" to 16, "clippedPixelPercent" to round(clipped * 100.0 / count), "clippedLumaThreshold" to 245, "laplacianVariance" to if (lapCount == 0) null else maxOf(0.0, lapSq / lapCount - (lapSum / lapCount).let { it * it }).let(::round))
        }
    }

    init { record("enrollment_pose_diagnostics_started", emptyMap()) }

    private fun record(event: String, details: Map<String, Any>) {
        // Common fields are added after the caller's details, so they win on a key clash. A
        // throwing emit is counted rather than propagated.
        try { emit(event, details + mapOf("attemptId" to attemptId, "poseId" to poseId, "elapsedMs" to (clockMs() - startedAt).coerceAtLeast(0), "targetSampleCount" to targetSamples, "minimumSampleCount" to minimumSamples, "diagnosticWriteFailures" to writeFailures)) } catch (e: Exception) { writeFailures += 1 }
    }

    @Synchronized
    fun frameStarted(): Long {
        // Clears the previous frame's stage timings and starts the new frame in face_detection.
        val now = clockMs(); lastFrameAt = now; activeFrameAt = now; sequence += 1; stageTimings.clear(); analysisStage = "face_detection"; stageStartedAt = clockMs(); return sequence
    }

    @Synchronized
    fun stage(value: String) {
        // Adds elapsed time to the outgoing stage only while a frame is active; otherwise it just
        // renames the current stage.
        activeFrameAt?.let { stageTimings[analysisStage] = (stageTimings[analysisStage] ?: 0) + (clockMs() - stageStartedAt).coerceAtLeast(0) }; analysisStage = value; stageStartedAt = clockMs()
    }
    @Synchronized fun mainHeartbeat() { lastMainAt = clockMs() }
    @Synchronized fun webHeartbeat(sampleCount: Int) { lastWebAt = clockMs(); uiSampleCount = sampleCount }
    @Synchronized fun phase(value: String) { capturePhase = value }

    @Synchronized
    fun foreground(value: Boolean) {
        // Only lastForegroundAt depends on value. The heartbeat and frame times are always reset,
        // so time spent in the background is not later reported as a stall.
        inForeground = value; if (value) lastForegroundAt = clockMs(); lastMainAt = clockMs(); lastWebAt = clockMs(); lastFrameAt = clockMs()
        record("enrollment_app_visibility", mapOf("foreground" to value, "capturePhase" to capturePhase))
    }

    @Synchronized
    fun sample(frameSequence: Long, accepted: Boolean, details: Map<String, Any>) {
        // A sample accepted after completion still counts as evaluated but not as accepted.
        if (frameSequence <= lastDecidedSequence) return; lastDecidedSequence = frameSequence; evaluatedSamples += 1; if (accepted && !completed) acceptedSamples += 1
        // stageTimingsMs adds the running stage's time to a copy, leaving the stored map
        // unchanged.
        record("enrollment_sample_evaluated", details + mapOf("frameSequence" to frameSequence, "accepted" to accepted, "acceptedSampleCount" to acceptedSamples, "afterCompletion" to completed, "includedInCapture" to (accepted && !completed), "capturePhase" to capturePhase, "analysisStage" to analysisStage, "analysisDurationMs" to (clockMs() - (activeFrameAt ?: clockMs())).coerceAtLeast(0), "stageTimingsMs" to (stageTimings + (analysisStage to ((stageTimings[analysisStage] ?: 0) + (clockMs() - stageStartedAt).coerceAtLeast(0)))), "stageDurationMs" to (clockMs() - stageStartedAt).coerceAtLeast(0)))
        // activeFrameAt is cleared first, so the switch to waiting_for_frame adds no further time
        // to the analysis stage.
        activeFrameAt = null; stage("waiting_for_frame")
    }

    @Synchronized
    fun poll(): Map<String, Any>? {
        // close only silences poll; other methods keep emitting events.
        if (closed || !inForeground) return null
        val now = clockMs()
        // Each check uses a 2,000 ms threshold. An analysis stall is measured from whichever is
        // later, the stage start or the return to the foreground.
        val flags = listOfNotNull("camera_frames_stalled".takeIf { !completed && now - lastFrameAt > 2_000 }, "analysis_stalled".takeIf { activeFrameAt != null && now - maxOf(stageStartedAt, lastForegroundAt) > 2_000 }, "main_heartbeat_missing".takeIf { now - lastMainAt > 2_000 }, "web_heartbeat_missing".takeIf { now - lastWebAt > 2_000 })
        // Emits only when the flag set changes; because the initial set is empty, a healthy first
        // poll returns null, and a change back to empty reports "recovered".
        if (flags == healthFlags) return null; healthFlags = flags
        val details = mapOf("health" to if (flags.isEmpty()) "recovered" else "stalled", "flags" to flags, "cameraFramesStalled" to flags.contains("camera_frames_stalled"), "analysisStalled" to flags.contains("analysis_stalled"), "mainHeartbeatMissing" to flags.contains("main_heartbeat_missing"), "webHeartbeatMissing" to flags.contains("web_heartbeat_missing"), "analysisStage" to analysisStage, "capturePhase" to capturePhase, "stageDurationMs" to (now - stageStartedAt).coerceAtLeast(0), "frameSequence" to sequence, "evaluatedSampleCount" to evaluatedSamples, "acceptedSampleCount" to acceptedSamples, "screenSampleCount" to uiSampleCount, "lastFrameAgeMs" to (now - lastFrameAt).coerceAtLeast(0), "lastMainHeartbeatAgeMs" to (now - lastMainAt).coerceAtLeast(0), "lastWebHeartbeatAgeMs" to (now - lastWebAt).coerceAtLeast(0))
        record("enrollment_capture_health", details); return details
    }

    @Synchronized fun close() { closed = true }

    @Synchronized
    fun finish(trigger: String, returnedSamples: Int, ok: Boolean) {
        // finish acts only once. If a frame is mid-analysis, it first reports that frame as
        // incomplete.
        if (completed) return; completed = true; activeFrameAt?.let { val now = clockMs(); record("enrollment_sample_incomplete", mapOf("frameSequence" to sequence, "analysisStage" to analysisStage, "reason" to "capture_ended_before_analysis_callback", "analysisDurationMs" to (now - it).coerceAtLeast(0))) }
        // For example, trigger "timeout" with ok true and 5 returned samples against a minimum of
        // 5 gives "timeout_minimum_met".
        val reason = if (trigger == "timeout" && ok && returnedSamples >= minimumSamples) "timeout_minimum_met" else trigger
        record("enrollment_pose_diagnostics_completed", mapOf("completionTrigger" to trigger, "completionReason" to reason, "result" to if (ok) "SUCCESS" else "FAILED", "evaluatedSampleCount" to evaluatedSamples, "acceptedSampleCount" to acceptedSamples, "rejectedSampleCount" to evaluatedSamples - acceptedSamples, "returnedSampleCount" to returnedSamples, "frameSequence" to sequence))
    }
}
