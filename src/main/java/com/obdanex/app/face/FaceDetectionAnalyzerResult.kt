/*
 * Result of one face-detection run: a result string, the face count, an optional failure reason
 * and timing.
 */
package com.obdanex.app.face

data class FaceDetectionAnalyzerResult(
    val result: String,
    val faceCount: Int,
    val failureReason: String? = null,
    val timing: FaceTiming = FaceTiming()
)
