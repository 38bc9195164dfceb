package com.obdanex.app.face

/**
 * Available only when every model file is; failureReason is then the first bad file's.
 */
data class AntiSpoofStatus(
    val available: Boolean,
    val failureReason: String? = null,
    val modelName: String,
    val implementationName: String,
    val scoreThreshold: Float,
    val modelFiles: List<AntiSpoofModelFileStatus>,
)
