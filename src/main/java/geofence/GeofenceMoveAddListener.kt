/*
 * Logs a debug entry when GeofenceMoveTrigger's addGeofences task succeeds, through its shared
 * instance.
 */
package geofence

import app.device2.Logger2

class GeofenceMoveAddListener : Function1<Void?, Unit> {

    companion object {
        val instance = GeofenceMoveAddListener()
    }

    override fun invoke(p: Void?) {
        Logger2.debug("GeofenceMoveTrigger", "SuccessAddListener")
    }
}
