/*
 * Accessibility service that creates a LightbarManager and connects it when it starts, publishes
 * itself through instance for the screens, and disconnects when destroyed. It ignores
 * accessibility events.
 */
package com.talbevio.android

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The accessibility service; while it runs it owns the link to the lightbar base station. */
class PinAutoFillService : AccessibilityService() {

    companion object {
        @Volatile var instance: PinAutoFillService? = null
            private set
    }

    lateinit var lightbarManager: LightbarManager
        private set

    override fun onCreate() {
        super.onCreate()
        lightbarManager = LightbarManager(this, TokenManager(this))
        lightbarManager.connect()
        // Published only after connect has been called, so a screen that sees instance finds
        // lightbarManager initialized.
        instance = this
    }

    override fun onDestroy() {
        instance = null
        lightbarManager.disconnect()
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
