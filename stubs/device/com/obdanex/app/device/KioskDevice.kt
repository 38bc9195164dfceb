/*
 * The device settings the app finds on a kiosk and Robolectric lacks, applied before the app
 * starts: the WebView package Capacitor checks, the camera permission a kiosk is set up with, and its cameras.
 */
package com.obdanex.app.device

import android.Manifest
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

object KioskDevice {
    fun install() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.0"
        })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        KioskCamera.install()
    }
}
