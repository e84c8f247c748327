package com.valdetra.drawpad

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Reads nothing from the screen. While the user has it turned on, [OverlayService] adds its
 * windows through this service as accessibility overlays, which also cover the system bars.
 */
class DrawAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /** The connected service, or null. */
        var instance: DrawAccessibilityService? = null
    }
}
