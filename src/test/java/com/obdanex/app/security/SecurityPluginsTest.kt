/*
 * Drives two plugins through the bridge under Robolectric: the offline database key and biometric
 * authentication. Tests choose device behaviour through the system properties
 * kiosk.biometric.sensor and kiosk.biometric.prompt. The After hook clears both, so one test's
 * settings never reach the next.
 */
package com.obdanex.app.security

import com.obdanex.app.KioskBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityPluginsTest {
    @After
    fun clearSettings() {
        System.clearProperty("kiosk.biometric.sensor")
        System.clearProperty("kiosk.biometric.prompt")
    }

    private fun authenticate(): JSONObject = KioskBridge.launch().call("MobileBiometricAuth", "authenticate").getJSONObject("data")

    @Test
    fun theDatabaseKeyIsCreatedOnceAndComesBackTheSame() {
        val bridge = KioskBridge.launch()

        val first = bridge.call("OfflineDbKey", "getOrCreateDatabaseKey").getJSONObject("data")
        // The second call goes to the same bridge, and the key must come back unchanged rather
        // than be made again.
        val second = bridge.call("OfflineDbKey", "getOrCreateDatabaseKey").getJSONObject("data")

        assertTrue(first.toString(), first.getBoolean("ok"))
        // 44 characters is the padded Base64 length of 32 bytes.
        assertEquals(44, first.getString("key").length)
        assertEquals(first.getString("key"), second.getString("key"))
    }

    @Test
    fun authenticateAnswersAuthenticatedOnSuccess() {
        val result = authenticate()

        assertTrue(result.getBoolean("ok"))
        assertEquals("authenticated", result.getString("code"))
    }

    @Test
    fun authenticateMapsAnUnenrolledSensorAndACancelledPrompt() {
        System.setProperty("kiosk.biometric.sensor", "not-enrolled")
        assertEquals("biometric_not_enrolled", authenticate().getString("code"))

        // The sensor setting is cleared so that only the cancelled prompt decides the outcome.
        System.clearProperty("kiosk.biometric.sensor")
        System.setProperty("kiosk.biometric.prompt", "cancel")
        val cancelled = authenticate()
        assertFalse(cancelled.getBoolean("ok"))
        assertEquals("biometric_cancelled", cancelled.getString("code"))
    }
}
