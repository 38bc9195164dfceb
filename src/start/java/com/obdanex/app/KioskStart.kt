package com.obdanex.app

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the app under Robolectric and relays the calls of a JSON-lines file, one
 * {"pluginId", "methodName", "options"} a line, printing each call and the answer it gets. Like a
 * web page, it leaves the app two seconds between an answer and its next call.
 *   mvn -q test -Dtest=KioskStart -Dkiosk.calls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    @Test
    fun start() {
        val calls = File(requireNotNull(System.getProperty("kiosk.calls")?.ifBlank { null }) { "Give the calls file: -Dkiosk.calls=FILE" })
        val bridge = KioskBridge.launch()
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            val call = JSONObject(line)
            println("> $line")
            println("< " + bridge.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") ?: JSONObject()))
            bridge.idle(2_000)
        }
    }
}
