package com.obdanex.app

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.MessageHandler
import com.obdanex.app.device.KioskDevice
import com.obdanex.app.device.ShadowRecordingWebView
import com.obdanex.app.face.FaceAttendancePreviewActivity
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            ShadowRecordingWebView.takeAnswer(callbackId)?.let { return it }
            runStartedScreen()
            KioskDevice.answerPrompt()
            idle(10)
        }
        error("No answer to $pluginId.$methodName within $timeoutMs ms")
    }

    /**
     * Runs a screen the app started for a result, as Android would, and hands its result back;
     * with -Dkiosk.capture.cancel=true the capture screen's Cancel button is tapped. A system
     * screen (the package installer, a settings page) answers as the device settings say.
     */
    private fun runStartedScreen() {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return
        if (started.intent.component == null) {
            shadowOf(activity).receiveResult(started.intent, KioskDevice.systemScreenResult(started.intent), null)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup()
        if (System.getProperty("kiosk.capture.cancel") == "true" && screen.get() is FaceAttendancePreviewActivity) {
            screen.get().findViewById<android.view.View>(R.id.face_attendance_preview_cancel).performClick()
        }
        while (!screen.get().isFinishing) idle(10)
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
        screen.pause().stop().destroy()
    }

    /** Lets the app run for a while; the main looper's clock moves with real time, so background threads keep pace. */
    fun idle(milliseconds: Long) {
        repeat((milliseconds / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    companion object {
        private var processStarted = false

        fun launch(): KioskBridge {
            KioskDevice.install()
            // Android starts the manifest's content providers (ML Kit's among them) with the process;
            // Robolectric keeps static state from one test to the next, as one process.
            if (!processStarted) {
                processStarted = true
                val application = RuntimeEnvironment.getApplication()
                application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
                }
            }
            return KioskBridge(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
