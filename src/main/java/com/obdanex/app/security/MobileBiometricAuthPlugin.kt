/*
 * A Capacitor plugin gives JavaScript one method, authenticate, which checks that strong
 * biometrics are available and then shows the platform biometric prompt. The outcome comes back as
 * an ok/code/message object. Every outcome resolves the call rather than rejecting it, so callers
 * branch on ok and code. Availability statuses and prompt error codes are mapped to stable string
 * codes. Availability messages are chosen from those string codes.
 */
package com.obdanex.app.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "MobileBiometricAuth")
class MobileBiometricAuthPlugin : Plugin() {
  companion object {
    /**
     * The availability check and the prompt both use this one value, so a device that passes the
     * check can show the prompt with the same authenticators.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG
  }

  @PluginMethod
  fun authenticate(call: PluginCall) {
    val availability = BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)
    if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
      // For example, a phone with no enrolled fingerprint resolves with ok false, code
      // biometric_not_enrolled and the matching setup message.
      call.resolve(result(false, availabilityCode(availability), availabilityMessage(availability)))
      return
    }

    // BiometricPrompt needs a FragmentActivity. A null activity, or a host activity of another
    // type, is reported as biometric_unavailable with the generic message.
    val currentActivity = activity as? FragmentActivity
    if (currentActivity == null) {
      call.resolve(
        result(
          false,
          "biometric_unavailable",
          availabilityMessage(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE),
        ),
      )
      return
    }

    val title = call.getString("title") ?: "Verify your identity"
    val subtitle = call.getString("subtitle") ?: "Use phone biometric unlock to continue."
    val negative = call.getString("negativeButtonText") ?: "Cancel"

    // BiometricPrompt is created and shown on the UI thread, while the call stays pending until a
    // callback resolves it.
    currentActivity.runOnUiThread {
      showPrompt(currentActivity, title, subtitle, negative, call)
    }
  }

  /** Shows the platform biometric prompt and resolves the call from its callback. */
  private fun showPrompt(
    currentActivity: FragmentActivity,
    title: String,
    subtitle: String,
    negative: String,
    call: PluginCall,
  ) {
    val prompt = BiometricPrompt(
      currentActivity,
      ContextCompat.getMainExecutor(currentActivity),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
          call.resolve(result(true, "authenticated", "Phone biometric unlock complete."))
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
          // The platform's error text is passed through as the message. For example, pressing the
          // negative button gives code biometric_cancelled.
          call.resolve(result(false, authenticationErrorCode(errorCode), errString.toString()))
        }

        // A rejected attempt leaves the prompt open; only errors end the call.
        override fun onAuthenticationFailed() {}
      },
    )
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
      .setTitle(title)
      .setSubtitle(subtitle)
      .setNegativeButtonText(negative)
      .setAllowedAuthenticators(AUTHENTICATORS)
      .build()
    // No resolve happens here. The call stays open until the success or error callback fires.
    prompt.authenticate(promptInfo)
  }

  internal fun result(ok: Boolean, code: String, message: String): JSObject =
    JSObject().apply {
      put("ok", ok)
      put("code", code)
      put("message", message)
    }

  private fun availabilityCode(code: Int): String = when (code) {
    BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "biometric_status_unknown"
    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "biometric_no_hardware"
    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "biometric_unavailable"
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "biometric_not_enrolled"
    BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "biometric_security_update_required"
    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "biometric_unsupported"
    else -> "biometric_unavailable"
  }

  /**
   * Messages are keyed by the string code, not the raw status. Status unknown, hardware
   * unavailable and any unmapped status therefore all get the generic sign-in-again text.
   */
  private fun availabilityMessage(code: Int) = when (availabilityCode(code)) {
    "biometric_no_hardware" -> "This phone does not have biometric unlock."
    "biometric_not_enrolled" -> "Set up phone biometric unlock, then sign in again."
    "biometric_security_update_required" -> "Install the phone security update before using biometric unlock."
    "biometric_unsupported" -> "Phone biometric unlock is not supported on this device."
    else -> "Phone biometric unlock is unavailable. Sign in again."
  }

  /**
   * User cancel, system cancel and the negative button all collapse into biometric_cancelled.
   * Temporary and permanent lockout both become biometric_locked.
   */
  internal fun authenticationErrorCode(code: Int) = when (code) {
    BiometricPrompt.ERROR_USER_CANCELED,
    BiometricPrompt.ERROR_CANCELED,
    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
    -> "biometric_cancelled"
    BiometricPrompt.ERROR_LOCKOUT,
    BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
    -> "biometric_locked"
    else -> "biometric_failed"
  }
}
