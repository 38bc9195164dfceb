package com.obdanex.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.obdanex.app.face.FaceAttendancePlugin
import com.obdanex.app.security.MobileBiometricAuthPlugin
import com.obdanex.app.security.OfflineDbKeyPlugin
import com.obdanex.app.update.KioskUpdaterPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(OfflineDbKeyPlugin::class.java)
        registerPlugin(MobileBiometricAuthPlugin::class.java)
        registerPlugin(KioskUpdaterPlugin::class.java)
        registerPlugin(FaceAttendancePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
