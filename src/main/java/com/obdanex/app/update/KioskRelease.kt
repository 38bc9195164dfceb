/*
 * Feed release metadata that validate checks before download and that verify later matches against
 * the downloaded file.
 */
package com.obdanex.app.update

internal data class KioskRelease(
    val packageName: String,
    val channel: String,
    val versionName: String,
    val versionCode: Long,
    val minimumSdk: Int,
    val abis: Set<String>,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
)
