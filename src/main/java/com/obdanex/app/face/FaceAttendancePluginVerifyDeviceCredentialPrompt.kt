/*
 * Handles the outcome of the administrator's device-credential prompt. Success and terminal errors
 * both go to verifyDeviceCredentialFinish with the shared resolved flag. A single unmatched
 * biometric only logs, because the prompt stays open for another attempt.
 */
package com.obdanex.app.face

import androidx.biometric.BiometricPrompt
import com.getcapacitor.PluginCall
import java.util.concurrent.atomic.AtomicBoolean

internal class FaceAttendancePluginVerifyDeviceCredentialPrompt(
  private val resolved: AtomicBoolean,
  private val call: PluginCall,
  private val plugin: FaceAttendancePlugin,
  private val credentialScope: String,
) : BiometricPrompt.AuthenticationCallback() {
  override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
    FaceAttendancePlugin.verifyDeviceCredentialFinish(
      resolved,
      call,
      plugin,
      credentialScope,
      true,
      "SUCCESS",
      null,
    )
  }

  /**
   * The plugin turns the platform error code into a failure reason before finishing as FAILED.
   */
  override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    FaceAttendancePlugin.verifyDeviceCredentialFinish(
      resolved,
      call,
      plugin,
      credentialScope,
      false,
      "FAILED",
      plugin.biometricPromptErrorReason(errorCode),
    )
  }

  override fun onAuthenticationFailed() {
    plugin.logKioskDiagnostic(
      "admin_device_biometric_attempt_failed",
      "FAILED",
      failureReason = "device_biometric_not_matched",
    )
  }
}
