/*
 * Filters kiosk diagnostics, dropping native no-face frame events and idle watching-state
 * emissions with ready or no_face_detected reasons.
 */
package com.obdanex.app.face

internal fun shouldRecordKioskDiagnostic(
    event: String,
    result: String?,
    reason: String?,
): Boolean {
    return !(event.startsWith("native_frame_") && result == "NO_FACE") &&
        !(event == "native_state_emitted" &&
            result == "watching" &&
            reason in setOf("ready", "no_face_detected"))
}
