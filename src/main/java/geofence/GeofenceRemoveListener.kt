/*
 * Logs a debug entry when GeofenceTrigger's removeGeofences task in onStop succeeds, through its
 * shared instance.
 */
package geofence

import app.device2.Logger2

class GeofenceRemoveListener : Function1<Void?, Unit> {

    companion object {
        val instance = GeofenceRemoveListener()
    }

    override fun invoke(p: Void?) {
        Logger2.debug("GeofenceTrigger","SuccessRemoveListener")
    }
}
