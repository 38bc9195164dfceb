/*
 * Carries the outcome of one match attempt; on rejection, failureReason names the check that
 * failed, and the strongest other-worker score is reported either way.
 */
package com.obdanex.app.face

data class FaceTemplateMatchResult(
    val matched: Boolean,
    val workerId: String? = null,
    val confidence: Float = 0f,
    val threshold: Float,
    val failureReason: String? = null,
    val templateId: String? = null,
    val templateVersion: String? = null,
    val poseId: String? = null,
    val secondBestDifferentWorkerId: String? = null,
    val secondBestDifferentWorkerConfidence: Float = 0f
)
