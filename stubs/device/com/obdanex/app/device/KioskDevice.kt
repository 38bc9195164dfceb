/*
 * The device settings the app finds on a kiosk and Robolectric lacks, applied before the app
 * starts: the WebView package Capacitor checks, the camera permission a kiosk is set up with, its
 * cameras, its Android Keystore, and its biometric sensor as the setting kiosk.biometric.sensor
 * says (enrolled, not-enrolled or none). The setting kiosk.biometric.prompt is what the user does
 * at a biometric prompt: succeed, cancel, lockout, or fail-once (one failed try, then succeed).
 */
package com.obdanex.app.device

import android.Manifest
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import java.security.Security
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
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
