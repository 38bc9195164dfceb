/*
 * Data holder for optional per-stage face pipeline durations in milliseconds; each stage defaults
 * to null when unset.
 */
package com.obdanex.app.face

data class FaceTiming(
    val cameraAcquisitionMs: Long? = null,
    val faceDetectionMs: Long? = null,
    val cropPreprocessingMs: Long? = null,
    val antiSpoofMs: Long? = null,
    val liteRtInferenceMs: Long? = null,
    val matchingMs: Long? = null,
    val bridgeHandoffMs: Long? = null,
)
