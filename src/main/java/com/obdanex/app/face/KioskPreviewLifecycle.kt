/*
 * Tracks which caller owns the kiosk camera preview and whether it is actually visible, reporting
 * transitions through emit. claim issues a fresh Owner token and resets visibility state; observe
 * updates its attached, shown and streaming flags; periodic poll warns when observations stall or
 * visibility lapses over two seconds; remove releases ownership. Stale tokens are ignored by
 * identity comparison.
 */
package com.obdanex.app.face

internal class KioskPreviewLifecycle(
    private val clockMs: () -> Long,
    private val emit: (Owner, String, Map<String, Any?>) -> Unit,
) {
    internal class Owner(val id: Long, val mode: String, val context: Map<String, Any?>)

    private var owner: Owner? = null
    private var nextId = 0L
    private var requestedAt = 0L
    private var firstVisibleAt: Long? = null
    private var notVisibleAt = 0L
    private var attached = false
    private var shown = false
    private var streaming = false
    private var inForeground = true
    private var observedAt = 0L
    private var warning: String? = null

    @Synchronized
    fun current(): Owner? = owner

    @Synchronized
    fun owns(value: Owner?): Boolean = value != null && owner === value

    @Synchronized
    fun claim(mode: String, context: Map<String, Any?>): Owner? {
        // Attendance cannot displace an enrollment or capture owner; the caller gets null and the
        // current owner stays.
        if (mode == "attendance" && owner?.mode in setOf("enrollment", "capture")) return null
        owner?.let { old -> record(old, "preview_replaced", mapOf("reason" to "new_preview_owner")) }
        // Ids start at 1; the context is copied so later caller edits do not reach it.
        val value = Owner(++nextId, mode, context.toMap())
        owner = value
        // All timers restart at claim time, so elapsed and not-visible durations count from this
        // request.
        requestedAt = clockMs(); observedAt = requestedAt; notVisibleAt = requestedAt
        firstVisibleAt = null; attached = false; shown = false; streaming = false; warning = null
        record(value, "preview_requested")
        return value
    }

    @Synchronized
    fun observe(value: Owner, isAttached: Boolean, isShown: Boolean, isStreaming: Boolean) {
        if (!owns(value)) return
        val wasVisible = attached && shown && streaming
        val changed = attached != isAttached || shown != isShown || streaming != isStreaming
        attached = isAttached; shown = isShown; streaming = isStreaming; observedAt = clockMs()
        val visible = attached && shown && streaming
        if (visible) {
            if (firstVisibleAt == null) firstVisibleAt = clockMs()
            // Reported on entering visibility, or to clear a poll warning; notVisibleMs counts
            // from when visibility was last lost, or from the last claim or foreground change.
            if (!wasVisible || warning != null) record(value, "preview_visible", mapOf("notVisibleMs" to clockMs() - notVisibleAt))
            warning = null
        } else if (changed) {
            // The not-visible timer starts only when visibility is lost, so further hidden-state
            // changes keep the original loss time.
            if (wasVisible) notVisibleAt = clockMs()
            val reason = when {
                !attached -> "preview_detached"
                !shown -> "preview_hidden"
                else -> "preview_not_streaming"
            }
            record(value, "preview_visibility_changed", mapOf("reason" to reason))
        }
    }

    @Synchronized
    fun foreground(value: Boolean) {
        // Both timers restart and any warning clears, so poll does not warn from times recorded
        // before the switch.
        inForeground = value; observedAt = clockMs(); notVisibleAt = clockMs(); warning = null
        owner?.let { record(it, "preview_app_visibility") }
    }

    @Synchronized
    fun poll() {
        val value = owner ?: return
        if (!inForeground) return
        val now = clockMs()
        val reason = when {
            // Stall wins over visibility: now 5000 with observedAt 2500 gives an age of 2500,
            // above 2000, so it warns even if all flags are true.
            now - observedAt > 2_000L -> "preview_observation_stalled"
            attached && shown && streaming -> null
            now - notVisibleAt > 2_000L -> "preview_not_visible"
            else -> null
        }
        // Only a changed reason is recorded, so a persisting condition is reported once rather
        // than on every poll.
        if (reason != null && warning != reason) {
            warning = reason
            record(value, "preview_visibility_warning", mapOf("reason" to reason, "notVisibleMs" to now - notVisibleAt, "lastObservationAgeMs" to now - observedAt))
        }
    }

    @Synchronized
    fun remove(value: Owner, reason: String): Boolean {
        if (!owns(value)) return false
        record(value, "preview_removed", mapOf("reason" to reason))
        owner = null
        return true
    }

    private fun record(value: Owner, event: String, details: Map<String, Any?> = emptyMap()) {
        // Diagnostics are best-effort and must not disturb the preview state.
        try {
            emit(value, event, details + mapOf(
                "previewOwnerId" to value.id,
                "previewMode" to value.mode,
                "elapsedMs" to (clockMs() - requestedAt).coerceAtLeast(0L),
                "attached" to attached,
                "shown" to shown,
                "streaming" to streaming,
                "foreground" to inForeground,
                "firstVisibleFrameMs" to firstVisibleAt?.let { it - requestedAt },
            ))
        } catch (e: Exception) {
        }
    }
}
