/*
 * Registers enter-and-exit geofences around the confirmed home, office and speakable place, and
 * calls requestUpdate(1) whenever one of them reports a transition. onStart gets the client,
 * registers a receiver for the PendingIntent's action and builds the fences from HomesDao.
 * onHomeLandmark rebuilds them by removing every fence tied to the PendingIntent and adding the
 * current set. Location updates change nothing, since the fences depend only on stored places.
 * onStop unregisters the receiver and removes the fences; geofencingClient must already be set by
 * onStart.
 */
package geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.Handler
import app.db.HomesDao
import app.device2.CatcherManager
import app.device2.Logger2
import app.environment.listener.HomeLandmarkListener
import app.util.EventLogger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import jp.co.welrirel.android.environment.catcher.location.LocationTrigger
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData

/**
 * home, office, speakableへのGeofenceを登録する。
 */
@SuppressLint("MissingPermission")
class GeofenceTrigger(context: Context, callback: LocationTrigger.TriggerCallback, envMng: CatcherManager, triggerId: Int) :
    LocationTrigger(context, callback, envMng, triggerId), HomeLandmarkListener {

    companion object {
        private const val LOG_TAG = "GeofenceTrigger"
        /**
         * This action differs from GeofenceMoveTrigger's action, so the two PendingIntents with
         * request code 0 and their receivers stay separate.
         */
        private const val GEOFENCE_ACTION = "jp.co.welrirel.android.emopar.action_geofence"
        /**
         * Request ids of the three fences, reported in event logs when a transition fires.
         */
        private const val HOME_FENCE = "Home"
        private const val OFFICE_FENCE = "Office"
        private const val SPEAKABLE_FENCE = "Speakable"
    }

    private lateinit var geofencingClient: GeofencingClient
    private var receiver: BroadcastReceiver? = null
    /**
     * Created on first use and then reused, so removeGeofences removes exactly the fences added
     * here. It is mutable from Android 12 on because Play services fills in the event data.
     */
    private val pendingIntent: PendingIntent by lazy {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val intent = Intent(GEOFENCE_ACTION).setPackage(context.packageName)
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            flags
        )
    }

    /**
     * Returns null for a missing or unconfirmed record, so that place gets no fence.
     */
    private fun createGeofence(fenceId: String, record: LandmarkHomeData?, radius : Float) : Geofence? {
        record?.let {
            if (record.isConfirmed) {
                Logger2.debug(LOG_TAG,"createGeofence $fenceId")
                return Geofence.Builder()
                    .setRequestId(fenceId)
                    .setCircularRegion(
                        record.location.latitude,
                        record.location.longitude,
                        radius
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build()
            }
        }
        return null
    }

    /**
     * Radii are 100 m for home and speakable place and 250 m for the office. Example: only a
     * confirmed home yields one fence, and no confirmed place yields null and no add call.
     */
    private fun buildGeofencingRequest() : GeofencingRequest? {
        val geofences = mutableListOf<Geofence>()
        val homeGeofence = createGeofence(HOME_FENCE, HomesDao.getHomeRecord(context), 100f)
        if (homeGeofence != null) {
            geofences.add(homeGeofence)
        }
        val officeGeofence = createGeofence(OFFICE_FENCE, HomesDao.getOfficeRecord(context), 250f)
        if (officeGeofence != null) {
            geofences.add(officeGeofence)
        }
        val speakableGeofence = createGeofence(SPEAKABLE_FENCE, HomesDao.getSpeakablePlaceRecord(context), 100f)
        if (speakableGeofence != null) {
            geofences.add(speakableGeofence)
        }
        if (geofences.size == 0) {
            return null
        }
        return GeofencingRequest.Builder().apply {
            // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
            // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
            // is already inside that geofence.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            // Add the geofences to be monitored by geofencing service.
            addGeofences(geofences)
        }.build()
    }

    /**
     * Both enter and exit lead to requestUpdate(1). The elvis return fires only when the event or
     * its fence list is null; an empty list still reaches requestUpdate(1).
     */
    private fun handleGeofenceEvent(intent : Intent?) {
        Logger2.debug(LOG_TAG,"onReceive ${intent?.action}")
        if (intent == null) {
            return
        }

        val event = GeofencingEvent.fromIntent(intent)
        if (event?.hasError() == true) {
            Logger2.error(LOG_TAG, "Error:${event.errorCode}")
            return
        }

        val geofenceStatus = when (event?.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "in"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "out"
            else -> event?.geofenceTransition.toString()
        }

        event?.triggeringGeofences?.forEach { geofence ->
            val msg = "$geofenceStatus ${geofence.requestId}"
            Logger2.debug(LOG_TAG, msg)
            EventLogger.logMessage("[Geofence] $geofenceStatus ${geofence.requestId}")
        } ?: return

        // トリガ
        requestUpdate(1)
    }

    /**
     * Rebuilds from scratch: removing by PendingIntent clears all three fences, so a place that is
     * no longer confirmed loses its fence.
     */
    private fun updateGeofences() {
        Logger2.debug(LOG_TAG, "Clear Geofences")
        geofencingClient.removeGeofences(pendingIntent)
        val geofenceRequest = buildGeofencingRequest()
        if (geofenceRequest != null) {
            geofencingClient.addGeofences(geofenceRequest,pendingIntent)?.apply {
                addOnSuccessListener(GeofenceAddListener.instance::invoke)
                addOnFailureListener { Logger2.debug(LOG_TAG, "FailureAddListener") }
            }
        }
    }

    /**
     * The argument is not used; the records are read again from HomesDao.
     */
    override fun onHomeLandmark(landMarkHome: LandmarkHomeData?) {
        updateGeofences()
    }

    override fun onStart() {
        Logger2.debug(LOG_TAG,"onStart")

        store.unregisterAllPersistent(this, Handler())
        geofencingClient = LocationServices.getGeofencingClient(context)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleGeofenceEvent(intent)
            }
        }
        // The receiver is registered before the first fences are added, so an immediate
        // INITIAL_TRIGGER_ENTER event is not missed.
        val filter = IntentFilter(GEOFENCE_ACTION)
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // set initial geofences
        updateGeofences()
    }

    override fun onStop() {
        Logger2.debug(LOG_TAG, "onStop")

        // receiver is set to null, so a repeated onStop skips unregistering it.
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }

        geofencingClient.removeGeofences(pendingIntent).apply {
            addOnSuccessListener(GeofenceRemoveListener.instance::invoke)
            addOnFailureListener { Logger2.debug(LOG_TAG, "FailureRemoveListener") }
        }

        store.stopAllCatchers(this)
    }

    /**
     * Left empty because these fences depend only on stored places, not on the current position.
     */
    override fun onLocationChanged(location: Location?) {
    }
}
