/*
 * Logs a debug entry when GeofenceTrigger's addGeofences task succeeds, through its shared
 * instance.
 */
package geofence

import app.device2.Logger2

class GeofenceAddListener : Function1<Void?, Unit> {

    companion object {
        val instance = GeofenceAddListener()
    }

    override fun invoke(p: Void?) {
        Logger2.debug("GeofenceTrigger", "SuccessAddListener")
    }
}
