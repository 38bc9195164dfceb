/*
 * Carries one liveness verdict together with the deltas, movement flag and counter behind it.
 */
package com.obdanex.app.face

data class FaceLivenessResult(
    val passed: Boolean,
    val status: String,
    val prompt: String,
    val reason: String?,
    val yawDelta: Float,
    val rollDelta: Float,
    val movementSeen: Boolean,
    val stableFrameCount: Int,
)
