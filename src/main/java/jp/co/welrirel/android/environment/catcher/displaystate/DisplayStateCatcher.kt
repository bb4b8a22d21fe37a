/*
 * Turns display state changes into DisplayState events whose Bundle carries the state as an int
 * under State. Starting the catcher gets DisplayManager and registers the listener; stopping it
 * unregisters the listener and clears the reference. Only changes are reported, because the added
 * and removed callbacks do nothing.
 */
package jp.co.welrirel.android.environment.catcher.displaystate

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.view.Display
import app.util.DebugLog
import jp.co.welrirel.android.environment.catcher.AbstractCatcher

class DisplayStateCatcher : AbstractCatcher() {

    /**
     * It is an inner class so that it can read displayManager and call the enclosing catcher's
     * dispatchEvent.
     */
    private inner class DisplayChangeListener : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
        }

        override fun onDisplayChanged(displayId: Int) {
            // If the display or the manager is null, the state falls back to
            // Display.STATE_UNKNOWN, and an event is still dispatched.
            val state = displayManager?.getDisplay(displayId)?.state ?: Display.STATE_UNKNOWN
            DebugLog.debugLog("DisplayStateCatcher", "[DEBUG]onDisplayChanged:${state}")
            Bundle().apply {
                putInt("State", state)
            }.also {
                dispatchEvent("DisplayState", it)
            }
        }

        override fun onDisplayRemoved(displayId: Int) {
        }
    }

    companion object {
        @JvmStatic
        val TAG = "DisplayState"
    }

    private var displayManager : DisplayManager? = null
    private val listener = DisplayChangeListener()

    override fun onCatcherStart(): Int {
        displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Handler() with no arguments uses the calling thread's Looper, so start must run on a
        // Looper thread, and callbacks arrive on that thread.
        displayManager?.registerDisplayListener(listener, Handler())
        return super.onCatcherStart()
    }

    override fun onCatcherStop(): Int {
        displayManager?.unregisterDisplayListener(listener)
        displayManager = null
        return super.onCatcherStop()
    }

}
