/*
 * Decides passive liveness over a run of ML Kit face frames. The first evaluated frame fixes the
 * yaw and roll baseline. Later frames set a sticky movement flag when they drift far enough from
 * that baseline, and frames within the pose limits raise a stable counter. Call reset before a new
 * subject or session, because all four fields carry over between evaluate calls.
 */
package com.obdanex.app.face

import com.google.mlkit.vision.face.Face
import kotlin.math.abs

class FaceLivenessTracker {
    private var baselineYaw: Float? = null
    private var baselineRoll: Float? = null
    private var movementSeen = false
    private var stableFrameCount = 0

    fun reset() {
        baselineYaw = null
        baselineRoll = null
        movementSeen = false
        stableFrameCount = 0
    }

    /**
     * Frames outside the pose limits fail without changing the counter, which this method never
     * lowers, so in-range frames need not be consecutive. With the defaults, in-range frames 1 and
     * 2 report stabilizing. From frame 3 it passes if movement was seen; otherwise frames 3 and 4
     * report passive_checking and frame 5 passes.
     */
    fun evaluate(
        face: Face,
        maxAbsYawDegrees: Float = MAX_ABS_YAW_DEGREES,
        maxAbsRollDegrees: Float = MAX_ABS_ROLL_DEGREES,
    ): FaceLivenessResult {
        val yaw = face.headEulerAngleY
        val roll = face.headEulerAngleZ
        if (baselineYaw == null) baselineYaw = yaw
        if (baselineRoll == null) baselineRoll = roll

        // Example: a baseline yaw of 0 and a later yaw of 2.5 give a delta of 2.5, which is at
        // least 2, so movement stays recorded until reset.
        val yawDelta = abs(yaw - (baselineYaw ?: yaw))
        val rollDelta = abs(roll - (baselineRoll ?: roll))
        // Movement is checked before the pose limits, so a frame turned too far can still mark
        // movement.
        if (yawDelta >= PASSIVE_HEAD_MOVEMENT_DEGREES || rollDelta >= PASSIVE_ROLL_MOVEMENT_DEGREES) {
            movementSeen = true
        }

        if (!(abs(yaw) <= maxAbsYawDegrees && abs(roll) <= maxAbsRollDegrees)) {
            return FaceLivenessResult(
                passed = false,
                status = "position_required",
                prompt = "Hold steady",
                reason = "liveness_pose_out_of_range",
                yawDelta = yawDelta,
                rollDelta = rollDelta,
                movementSeen = movementSeen,
                stableFrameCount = stableFrameCount,
            )
        }

        stableFrameCount += 1
        if (stableFrameCount < MIN_STABLE_FRAMES) {
            return FaceLivenessResult(
                passed = false,
                status = "stabilizing",
                prompt = "Hold steady",
                reason = "liveness_stability_required",
                yawDelta = yawDelta,
                rollDelta = rollDelta,
                movementSeen = movementSeen,
                stableFrameCount = stableFrameCount,
            )
        }
        if (!movementSeen && stableFrameCount < PASSIVE_STABLE_FRAME_PASS) {
            return FaceLivenessResult(
                passed = false,
                status = "passive_checking",
                prompt = "Hold steady",
                reason = "liveness_passive_checking",
                yawDelta = yawDelta,
                rollDelta = rollDelta,
                movementSeen = false,
                stableFrameCount = stableFrameCount,
            )
        }

        return FaceLivenessResult(
            passed = true,
            status = if (movementSeen) "passive_motion_passed" else "passive_stable_passed",
            prompt = "Liveness confirmed",
            reason = null,
            yawDelta = yawDelta,
            rollDelta = rollDelta,
            movementSeen = movementSeen,
            stableFrameCount = stableFrameCount,
        )
    }

    companion object {
        private const val PASSIVE_HEAD_MOVEMENT_DEGREES = 2f
        private const val PASSIVE_ROLL_MOVEMENT_DEGREES = 1.5f
        private const val MIN_STABLE_FRAMES = 3
        private const val PASSIVE_STABLE_FRAME_PASS = 5
        private const val MAX_ABS_YAW_DEGREES = 24f
        private const val MAX_ABS_ROLL_DEGREES = 18f
    }
}
