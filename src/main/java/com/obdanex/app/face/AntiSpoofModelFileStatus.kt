package com.obdanex.app.face

/**
 * The tensor shapes are set only for a file that loaded and passed its checks.
 */
data class AntiSpoofModelFileStatus(
    val assetPath: String,
    val available: Boolean,
    val failureReason: String? = null,
    val inputTensorShape: List<Int>? = null,
    val outputTensorShape: List<Int>? = null,
)
