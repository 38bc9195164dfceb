package com.obdanex.app

import android.content.Context
import android.content.pm.ActivityInfo

object KioskDeviceClass {
    /** The smallest width from which a device counts as a tablet, as the capture guide measures it. */
    private const val TABLET_SMALLEST_WIDTH_DP = 600

    /**
     * Phones stay in portrait; tablets, mounted either way as kiosks, follow the device.
     */
    fun requestedOrientation(context: Context): Int =
        if (context.resources.configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
}
