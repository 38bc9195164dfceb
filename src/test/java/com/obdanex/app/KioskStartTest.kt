/*
 * Launches the app through KioskBridge and checks that a KioskUpdater status call posted into the
 * bridge gets a successful answer reporting idle.
 */
package com.obdanex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskStartTest {
    @Test
    fun startAnswersAPluginCallThroughTheBridge() {
        val answer = KioskBridge.launch().call("KioskUpdater", "status")

        assertTrue(answer.getBoolean("success"))
        assertEquals("idle", answer.getJSONObject("data").getString("status"))
    }
}
