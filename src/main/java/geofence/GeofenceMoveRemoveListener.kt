/*
 * Logs a debug entry when GeofenceMoveTrigger's removeGeofences task in onStop succeeds, through
 * its shared instance.
 */
package geofence

import app.device2.Logger2

class GeofenceMoveRemoveListener : Function1<Void?, Unit> {

    companion object {
        val instance = GeofenceMoveRemoveListener()
    }

    override fun invoke(p: Void?) {
        Logger2.debug("GeofenceMoveTrigger","SuccessRemoveListener")
    }
}
