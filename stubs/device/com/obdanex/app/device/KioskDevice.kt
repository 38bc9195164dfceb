/*
 * The device settings the app finds on a kiosk and Robolectric lacks, applied before the app
 * starts: the WebView package Capacitor checks, the camera permission a kiosk is set up with, its
 * cameras, its Android Keystore, and its biometric sensor as the setting kiosk.biometric.sensor
 * says (enrolled, not-enrolled or none). The setting kiosk.biometric.prompt is what the user does
 * at a biometric prompt: succeed, cancel, lockout, or fail-once (one failed try, then succeed).
 * For updates: the device's 64-bit ABIs (kiosk.device.abis, comma-separated, arm64-v8a by
 * default), the installed app's signing certificate (kiosk.update.signer, a certificate file),
 * whether the app may install packages (kiosk.update.unknown-sources=allowed; not by default),
 * what the user does in the package installer (kiosk.update.installer: confirm, the default, or
 * cancel), and the release server when a release folder is set (kiosk.release.folder).
 */
package com.obdanex.app.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import java.io.File
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWebView

object KioskDevice {
    private var failedPrompt: BiometricPrompt? = null

    fun install() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.0"
        })
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.USE_BIOMETRIC)
        KioskCamera.install()
        // Replaced on each start, so the provider's classes are those of the app's class loader.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        val sensor = Shadow.extract<ShadowBiometricManager>(application.getSystemService(BiometricManager::class.java))
        val reported = System.getProperty("kiosk.biometric.sensor", "enrolled")
        sensor.setCanAuthenticate(reported != "none")
        sensor.setAuthenticatorType(
            if (reported == "not-enrolled") BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED else BiometricManager.Authenticators.EMPTY_SET
        )
        ShadowBuild.setSupported64BitAbis(System.getProperty("kiosk.device.abis", "arm64-v8a").split(",").toTypedArray())
        val packages = shadowOf(application.packageManager)
        packages.setCanRequestPackageInstalls(System.getProperty("kiosk.update.unknown-sources") == "allowed")
        System.getProperty("kiosk.update.signer")?.let { signer ->
            val certificate = File(signer).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
            packages.getInternalMutablePackageInfo(application.packageName).signingInfo = ShadowArchivePackageManager.signingInfo(listOf(certificate))
        }
        KioskReleaseServer.startOnce()
    }

    /**
     * What a system screen the app starts for a result answers: the package installer confirms or
     * is cancelled as kiosk.update.installer says; any other screen is left with Back.
     */
    fun systemScreenResult(intent: Intent): Int =
        if (intent.action == Intent.ACTION_INSTALL_PACKAGE && System.getProperty("kiosk.update.installer") != "cancel") {
            Activity.RESULT_OK
        } else {
            Activity.RESULT_CANCELED
        }

    /** Answers the biometric prompt on screen, if any, as the user would. */
    fun answerPrompt() {
        val prompt = ShadowBiometricPrompt.getCurrentPrompt() ?: return
        when (System.getProperty("kiosk.biometric.prompt", "succeed")) {
            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            "lockout" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
            "fail-once" -> if (failedPrompt !== prompt) {
                failedPrompt = prompt
                ShadowBiometricPrompt.failCurrentSessionOnce()
            } else {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            }
            else -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }
    }
}
