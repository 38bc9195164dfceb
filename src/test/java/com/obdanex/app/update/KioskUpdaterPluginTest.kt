/*
 * Runs the KioskUpdater plugin end to end against a release folder built by tools/make-release.sh
 * and served by the test release server. launch sets the folder and the installed app's signer as
 * system properties, then starts the bridge that later calls use through the bridge field. The
 * After hook clears those properties. The usual path is check, then download, then polling status
 * until it leaves downloading, then install.
 */
package com.obdanex.app.update

import com.obdanex.app.KioskBridge
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskUpdaterPluginTest {
    private lateinit var bridge: KioskBridge

    @After
    fun clearSettings() {
        listOf("kiosk.release.folder", "kiosk.update.signer", "kiosk.update.installer").forEach(System::clearProperty)
    }

    /** Serves a release folder of version 15, the installed app being signed by signerOf's signer. */
    private fun launch(release: File, signerOf: File = release): KioskBridge {
        System.setProperty("kiosk.release.folder", release.path)
        // Pointing signerOf at another release folder makes the installed app signed by a
        // different key than the APK.
        System.setProperty("kiosk.update.signer", File(signerOf, "signer.crt").path)
        return KioskBridge.launch().also { bridge = it }
    }

    private fun updater(method: String) = bridge.call("KioskUpdater", method).getJSONObject("data")

    private fun statusOnceSettled(): JSONObject {
        // Polls at most 300 times, with bridge.idle(100) between polls. Any status other than
        // downloading ends the wait, failed included.
        repeat(300) {
            val status = updater("status")
            if (status.getString("status") != "downloading") return status
            bridge.idle(100)
        }
        error("The download did not finish")
    }

    @Test
    fun checkFindsANewerReleaseAndAManifestWithNoneIsCurrent() {
        val release = release()
        launch(release)
        assertEquals("available", updater("check").getString("status"))
        assertEquals("available", updater("status").getString("status"))

        // With the manifest rewritten to list no releases, the next check answers current, so each
        // check reads the manifest anew.
        File(release, "qa/manifest.json").writeText("""{"schemaVersion": 1, "releases": []}""")
        assertEquals("current", updater("check").getString("status"))
    }

    @Test
    fun downloadIsDownloadingThenReadyOnceFetchedAndVerified() {
        launch(release())
        updater("check")

        assertEquals("downloading", updater("download").getString("status"))
        val ready = statusOnceSettled()
        assertEquals("ready", ready.getString("status"))
        assertEquals(100, ready.getInt("progress"))
    }

    @Test
    fun aDownloadWithAnotherChecksumOrSignerFailsVerification() {
        val release = release()
        val manifest = File(release, "qa/manifest.json")
        // All zeros is still 64 lower-case hex digits, so check accepts the release. The mismatch
        // only shows once the download is verified.
        manifest.writeText(manifest.readText().replace(Regex(""""sha256": "[0-9a-f]{64}""""), """"sha256": "${"0".repeat(64)}""""))
        launch(release)
        updater("check")
        updater("download")
        val checksum = statusOnceSettled()
        assertEquals("failed", checksum.getString("status"))
        assertTrue(checksum.getString("message").startsWith("Update verification failed"))

        // An APK from one fresh folder, checked against another fresh folder's signer, fails as
        // well.
        launch(release(), signerOf = release())
        updater("check")
        updater("download")
        assertEquals("failed", statusOnceSettled().getString("status"))
    }

    @Test
    fun installOpensUnknownSourcesWithoutPermissionAndTheInstallerWithIt() {
        launch(release())
        updater("check")
        updater("download")
        statusOnceSettled()

        assertEquals("permission", updater("install").getString("status"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        assertEquals("returned", updater("install").getString("status"))
        System.setProperty("kiosk.update.installer", "cancel")
        assertEquals("cancelled", updater("install").getString("status"))
        // A cancelled install leaves the update ready for another try.
        assertEquals("ready", updater("status").getString("status"))
    }

    private companion object {
        /** A new release folder of version 15 with its own signer, made as the README says. */
        fun release(): File {
            val folder = Files.createTempDirectory("release").toFile()
            // Needs bash and a working directory that holds tools/make-release.sh. The script's
            // output goes to the test's console.
            val maker = ProcessBuilder("bash", "tools/make-release.sh", folder.path, "15").inheritIO().start()
            check(maker.waitFor() == 0) { "tools/make-release.sh failed" }
            return folder
        }
    }
}
