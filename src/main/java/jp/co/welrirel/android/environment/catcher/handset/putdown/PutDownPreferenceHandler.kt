/*
 * Reports put-down oscillation as fully enabled only when the inherited states map holds true
 * under "preference". A missing or null entry counts as false.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown

import android.content.Context
import app.vellanix.VellaNixFacade

internal class PutDownPreferenceHandler(context: Context, vellanixManager: VellaNixFacade) : PutDownOscillationManager(context, vellanixManager) {
    override fun isAllEnabled(): Boolean =
        states.getOrDefault("preference", false) as Boolean? ?: false
}
