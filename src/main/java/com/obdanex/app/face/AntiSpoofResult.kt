package com.obdanex.app.face

/**
 * score is the pooled live-class probability, null when no model ran; latencyMs counts inference
 * only.
 */
data class AntiSpoofResult(
    val verified: Boolean,
    val checkResult: String,
    val score: Float? = null,
    val threshold: Float,
    val latencyMs: Long? = null,
    val failureReason: String? = null,
)
