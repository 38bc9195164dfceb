package com.obdanex.app

import android.content.Context
import android.content.pm.ActivityInfo
import com.obdanex.app.face.FaceAttendancePreviewActivity

object KioskDeviceClass {
    /**
     * Phones stay in portrait; tablets, mounted either way as kiosks, follow the device. A tablet
     * is what the capture guide counts as one.
     */
    fun requestedOrientation(context: Context): Int =
        if (context.resources.configuration.smallestScreenWidthDp >= FaceAttendancePreviewActivity.TABLET_SMALLEST_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
}
