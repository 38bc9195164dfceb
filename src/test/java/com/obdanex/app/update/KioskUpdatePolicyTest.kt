/*
 * Checks the update rules on fixed data: which URLs count as release URLs, when a manifest release
 * is accepted, what a downloaded file must match, and which download rows belong to the updater.
 * The helpers fill in an installed versionCode of 14, SDK 35 and an arm64-v8a device. Rejections
 * are told apart by the IllegalArgumentException message alone.
 */
package com.obdanex.app.update

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class KioskUpdatePolicyTest {
    private val feed = "https://updates.example/qa/manifest.json"
    /**
     * The APK host is written UPDATES.example in capitals, yet validate accepts it against the
     * feed's updates.example, so the host comparison ignores case. sizeBytes 3 matches the
     * three-byte file in the verify test.
     */
    private val release = KioskRelease(
        packageName = "com.example.kiosk", channel = "qa", versionName = "1.15", versionCode = 15, minimumSdk = 24,
        abis = setOf("arm64-v8a"), apkUrl = "https://UPDATES.example/qa/kiosk-15.apk", sha256 = "a".repeat(64),
        sizeBytes = 3, notes = "",
    )

    private fun validate(r: KioskRelease = release, current: Long = 14, abis: Set<String> = setOf("arm64-v8a")) =
        KioskUpdatePolicy.validate(r, feed, "com.example.kiosk", "qa", current, 35, abis)

    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun onlyPlainHttpsOnTheDefaultPortIsAReleaseUrl() {
        assertEquals("updates.example", KioskUpdatePolicy.https("https://updates.example:443/m.json").host)
        // Plain http, another port, user info and a fragment are each refused.
        listOf("http://updates.example/m.json", "https://updates.example:8443/m.json", "https://user@updates.example/m.json", "https://updates.example/m.json#x")
            .forEach { url -> assertEquals(url, "Invalid release URL", message { KioskUpdatePolicy.https(url) }) }
    }

    @Test
    fun validateAcceptsANewerReleaseFromTheFeedsHostOnly() {
        assertEquals(release, validate())
        // Equal versionCodes give null, not an exception.
        assertNull("a release no newer than the app is no update", validate(current = 15))
        assertEquals("Untrusted APK host", message { validate(release.copy(apkUrl = "https://cdn.example/kiosk.apk")) })
        assertEquals("Wrong app or release channel", message { validate(release.copy(channel = "prod")) })
        assertEquals("Unsupported Android version or ABI", message { validate(abis = setOf("armeabi-v7a")) })
        // Upper-case hex counts as invalid metadata, even though it names the same digest.
        assertEquals("Invalid release metadata", message { validate(release.copy(sha256 = "A".repeat(64))) })
    }

    @Test
    fun verifyNeedsTheListedFileTheInstalledSignersAndADeviceAbi() {
        val file = Files.createTempFile("update", ".apk").toFile().apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val r = release.copy(sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) })
        val apk = KioskApkIdentity("com.example.kiosk", 15, 24, setOf("signer"), setOf("arm64-v8a"))
        fun verify(f: File = file, identity: KioskApkIdentity = apk, installed: Set<String> = setOf("signer"), rel: KioskRelease = r) =
            KioskUpdatePolicy.verify(f, rel, identity, installed, 14, 35, setOf("arm64-v8a", "x86_64"))

        verify()
        assertEquals("Incomplete update download", message { verify(rel = r.copy(sizeBytes = 4)) })
        assertEquals("Update checksum mismatch", message { verify(rel = r.copy(sha256 = "b".repeat(64))) })
        // An APK signer set that is only part of the installed set also fails.
        assertEquals("Update signing certificate mismatch", message { verify(installed = setOf("signer", "other")) })
        // Two empty signer sets match each other yet are still rejected.
        assertEquals("Update signing certificate mismatch", message { verify(identity = apk.copy(signers = emptySet()), installed = emptySet()) })
        // The device lists x86_64, but an APK built only for x86_64 is refused for this arm64-v8a
        // release.
        assertEquals("Unsupported update ABI", message { verify(identity = apk.copy(abis = setOf("x86_64"))) })
    }

    @Test
    fun downloadRowsAreOwnedByTheirFileOrPendingByUrlAndTitle() {
        assertEquals(listOf(1L), KioskUpdatePolicy.ownedDownloadIds("file:///a.apk", listOf(1L to "file:///a.apk", 2L to null)))
        val rows = listOf(
            KioskPendingDownload(1, null, "https://u/a.apk", KioskUpdatePolicy.DOWNLOAD_TITLE),
            KioskPendingDownload(2, "file:///a.apk", "https://u/a.apk", KioskUpdatePolicy.DOWNLOAD_TITLE),
            KioskPendingDownload(3, null, "https://u/a.apk", "Another download"),
        )
        // Only row 1 is pending: row 2 already has a local file, and row 3 has another title.
        assertEquals(listOf(1L), KioskUpdatePolicy.pendingDownloadIds("https://u/a.apk", rows))
    }
}
