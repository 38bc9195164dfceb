/*
 * Identity of an APK that KioskUpdatePolicy.verify matches against a release and the installed
 * signers.
 */
package com.obdanex.app.update

internal data class KioskApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val minimumSdk: Int,
    val signers: Set<String>,
    val abis: Set<String>,
)
