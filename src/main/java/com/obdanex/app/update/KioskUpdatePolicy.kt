/*
 * Decides which update releases and downloaded files to accept, and throws
 * IllegalArgumentException through require when a check fails. validate runs on the feed metadata
 * and returns the release only when it is newer. verify then checks the downloaded file against
 * that same release: its size, its SHA-256 digest and the APK identity. The two id filters pick
 * out download rows that match an expected URI or a still-pending update.
 */
package com.obdanex.app.update

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object KioskUpdatePolicy {
    /**
     * A release or APK needs at least one ABI that is both in this set and in the device's list.
     */
    private val allowedAbis = setOf("arm64-v8a", "x86_64")
    /** The title every update download is enqueued with. */
    const val DOWNLOAD_TITLE = "AttendWise Kiosk update"
    fun ownedDownloadIds(expectedUri: String, rows: List<Pair<Long, String?>>): List<Long> =
        rows.filter { it.second == expectedUri }.map { it.first }
    /**
     * A row counts as pending only while it has no local URI, came from apkUrl and carries
     * DOWNLOAD_TITLE.
     */
    fun pendingDownloadIds(apkUrl: String, rows: List<KioskPendingDownload>): List<Long> =
        rows.filter { it.localUri == null && it.sourceUrl == apkUrl && it.title == DOWNLOAD_TITLE }.map { it.id }

    fun https(url: String): URI {
        val uri = URI(url)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null && uri.port in setOf(-1, 443)) { "Invalid release URL" }
        return uri
    }

    fun validate(
        release: KioskRelease,
        feed: String,
        packageName: String,
        channel: String,
        currentVersion: Long,
        sdk: Int,
        deviceAbis: Set<String>,
    ): KioskRelease? {
        val source = https(feed)
        require(https(release.apkUrl).host.equals(source.host, ignoreCase = true)) { "Untrusted APK host" }
        require(release.packageName == packageName && release.channel == channel) { "Wrong app or release channel" }
        // Version codes above Int.MAX_VALUE are rejected, and version names must be 1 to 64
        // characters long.
        require(release.versionCode in 1..Int.MAX_VALUE && release.versionName.matches(Regex("[A-Za-z0-9._+\\-]{1,64}")))
        require(release.minimumSdk in 24..sdk && release.abis.isNotEmpty() && release.abis.any { it in deviceAbis && it in allowedAbis }) { "Unsupported Android version or ABI" }
        require(release.sizeBytes in 1..(512L * 1024L * 1024L) && release.sha256.matches(Regex("[a-f0-9]{64}")) && release.notes.length <= 4000) { "Invalid release metadata" }
        // Every check runs first, so bad metadata throws even for an old release; an equal or
        // lower versionCode returns null.
        return release.takeIf { it.versionCode > currentVersion }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verify(file: File, release: KioskRelease, apk: KioskApkIdentity, installedSigners: Set<String>, currentVersion: Long, sdk: Int, deviceAbis: Set<String>) {
        require(file.isFile && file.length() == release.sizeBytes) { "Incomplete update download" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
        // Lowercase two-digit hex matches the form that validate requires of sha256.
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha256) { "Update checksum mismatch" }
        require(apk.packageName == release.packageName && apk.versionCode == release.versionCode && apk.versionCode > currentVersion) { "Wrong app or update version" }
        require(apk.minimumSdk == release.minimumSdk && apk.minimumSdk <= sdk) { "Unsupported Android version" }
        // An empty signer set fails even when installedSigners is also empty.
        require(apk.signers.isNotEmpty() && apk.signers == installedSigners) { "Update signing certificate mismatch" }
        require(apk.abis.any { it in deviceAbis && it in release.abis && it in allowedAbis }) { "Unsupported update ABI" }
    }
}
