/*
 * Builds a put-down oscillation manager with a null facade whose overrides all do nothing.
 * isAllEnabled is always false, and client state, oscillation, register and unregister calls are
 * ignored. describe returns an empty string.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown

import android.content.Context

internal class NullPutDownHandler(context: Context) : PutDownOscillationManager(context, null) {

    override fun isAllEnabled(): Boolean = false

    override fun setClientState(isEnabled: Boolean, client: String?) {
        // Do Nothing
    }

    override fun applyOscillation(enable: Boolean) {
        // Do Nothing
    }

    override fun register() {
        // Do Nothing
    }

    override fun unregister() {
        // Do Nothing
    }

    override fun describe(): String {
        return ""
    }
}
