package com.obdanex.app

import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.MessageHandler
import com.obdanex.app.device.KioskDevice
import com.obdanex.app.device.ShadowRecordingWebView
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app started as the launcher starts it (MainActivity), with calls posted into the bridge's
 * message handler exactly as the web layer's JavaScript posts them.
 */
class KioskBridge private constructor(val activity: MainActivity) {
    private var nextCallbackId = 0

    /** Posts one plugin call and returns the bridge's answer: {success, data} or {success, error}. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 60_000): JSONObject {
        val callbackId = "call-${++nextCallbackId}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString()
        )
        // The main looper's clock moves with real time, so background threads keep pace with it.
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            ShadowRecordingWebView.takeAnswer(callbackId)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        error("No answer to $pluginId.$methodName within $timeoutMs ms")
    }

    companion object {
        fun launch(): KioskBridge {
            KioskDevice.install()
            return KioskBridge(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
