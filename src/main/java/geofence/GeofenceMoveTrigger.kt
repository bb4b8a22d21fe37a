/*
 * Keeps one exit-only geofence around the last known location and calls requestUpdate(1) when the
 * device leaves it. onStart gets the geofencing client, registers a receiver for the
 * PendingIntent's action and places the first fence at LocationDb's last location. Each
 * onLocationChanged then removes that fence and adds a new one centered on the new location. While
 * a WALK vehicle bundle is active, AlarmRepeater also calls requestUpdate(1) every 60 or 150
 * seconds. onStop cancels the alarm, unregisters the receiver and removes the fence, and calls
 * made before onStart has set the client are caught and logged.
 */
package geofence

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import app.db.HomesDao
import app.db.LocationDb
import app.device2.CatcherManager
import app.device2.Logger2
import app.environment.listener.NamedBundleListener
import app.util.DebugLog
import app.util.EventLogger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import jp.co.welrirel.android.environment.catcher.location.LocationTrigger
import jp.co.welrirel.android.environment.db.data.VehicleData
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
class GeofenceMoveTrigger(context: Context, callback :LocationTrigger.TriggerCallback,
                          envMng: CatcherManager, triggerId: Int
) : LocationTrigger(context, callback, envMng, triggerId), NamedBundleListener {

    companion object {
        private const val LOG_TAG = "GeofenceMoveTrigger"
        /**
         * The geofence PendingIntent and the receiver filter in onStart both use this action, and
         * they must match for events to arrive.
         */
        private const val GEOFENCE_MOVE_ACTION = "jp.co.welrirel.android.emopar.action_geofence_move"
        /**
         * This action differs from the fence action, so the two PendingIntents that share request
         * code 0 stay distinct.
         */
        private const val GEOFENCE_MOVE_ALARM = "jp.co.welrirel.android.emopar.action.GeofenceMoveAlarm"
        /**
         * Alarm periods in seconds, used by AlarmRepeater.repeatTime: 60 near home, office or
         * speakable place, 150 elsewhere.
         */
        private const val SHORT_REPEAT_INTERVAL = 60
        private const val LONG_REPEAT_INTERVAL = 150
        /**
         * Request id of the only fence this class registers, shown in event logs.
         */
        private const val MOVE_FENCE = "move_fence"
    }



    /**
     * Set in onStart. Reading it earlier throws UninitializedPropertyAccessException, which
     * updateGeofences and onStop catch.
     */
    private lateinit var geofencingClient: GeofencingClient
    private var receiver: BroadcastReceiver? = null
    /**
     * Created on first use and then reused, so removeGeofences clears exactly the fences added
     * with it. Play services adds event data to this intent, which is why it is mutable from
     * Android 12 on. setPackage limits delivery to this app.
     */
    private val pendingIntent: PendingIntent by lazy {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val intent = Intent(GEOFENCE_MOVE_ACTION).setPackage(context.packageName)
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            flags
        )
    }

    /**
     * Builds a circle that only reports exits and never expires. A null location yields null,
     * which leaves buildGeofencingRequest with no fence.
     */
    private fun createGeofence(fenceId : String, location: Location?, radius : Float) : Geofence? {
        if (location == null) {
            return null
        }
        Logger2.debug(LOG_TAG,"createGeofence $fenceId")
        EventLogger.logMessage("GeofenceMove createGeofence ${location.latitude},${location.longitude},$radius")

        return Geofence.Builder()
            .setRequestId(fenceId)
            .setCircularRegion(
                location.latitude,
                location.longitude,
                radius
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
    }

    // A smaller fence is used near home, the speakable place or the office.
    private fun chooseRadius(location: Location): Float {
        // A negative distance fails every check, so it never selects the small radius. Example:
        // home 250 m away gives 100 m, while home 350 m and office 600 m away give 200 m.
        val homeDistance = HomesDao.getConfirmedHomeDistance(context, location)
        val speakableDistance = HomesDao.getSpeakablePlaceDistance(context, location)
        val officeDistance = HomesDao.getOfficeDistance(context, location)

        return if ((homeDistance >= 0f && homeDistance < 300f) ||
            (speakableDistance >= 0f && speakableDistance < 300f) ||
            (officeDistance >= 0f && officeDistance < 500f)) {
            100f
        } else {
            200f
        }
    }

    /**
     * Returns null when there is no location, so updateGeofences only clears the old fence and
     * adds nothing.
     */
    private fun buildGeofencingRequest(location: Location?) : GeofencingRequest? {
        if (location == null) {
            return null
        }
        val geofences = mutableListOf<Geofence>()
        val moveGeofence = createGeofence(MOVE_FENCE, location, chooseRadius(location))
        if (moveGeofence != null) {
            geofences.add(moveGeofence)
        }

        if (geofences.size == 0) {
            return null
        }
        return GeofencingRequest.Builder().apply {
            // With INITIAL_TRIGGER_EXIT, an exit event fires at once if the device is already
            // outside the new fence when it is added.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
            addGeofences(geofences)
        }.build()
    }

    /**
     * Runs from the receiver registered in onStart. Errors are logged and dropped, and enter or
     * unknown transitions are only logged. requestUpdate(1) is called only for an exit that names
     * at least one fence; a null event or an empty list skips it.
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

        // Unknown transition codes are logged as their number, and a missing event is logged as
        // null.
        val geofenceStatus = when (event?.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "in"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "out"
            else -> event?.geofenceTransition.toString()
        }

        EventLogger.logMessage("GeofenceMove $geofenceStatus")

        val triggeringGeofences = event?.triggeringGeofences
        if (!triggeringGeofences.isNullOrEmpty()) {
            triggeringGeofences.forEach { geofence ->
                val msg = "$geofenceStatus ${geofence.requestId}"
                Logger2.debug(LOG_TAG, msg)
                EventLogger.logMessage("[Geofence] $geofenceStatus ${geofence.requestId}")
            }

            if (event?.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                requestUpdate(1)
            }
        }
    }

    /**
     * Replaces the fence rather than moving it: every fence tied to pendingIntent is removed, then
     * one is added around location. A null location leaves no fence.
     */
    private fun updateGeofences(location : Location?) {
        try {
            val message = String.format("updateGeofences %.4f,%.4f", location?.latitude, location?.longitude)

            DebugLog.debugLog(LOG_TAG, message)

            Logger2.debug(LOG_TAG, "Clear Geofences")

            // Clears the previous fence before the new one is requested.
            geofencingClient.removeGeofences(pendingIntent)

            val geofenceRequest = buildGeofencingRequest(location)

            if (geofenceRequest != null) {
                geofencingClient.addGeofences(geofenceRequest,pendingIntent)?.apply {
                    addOnSuccessListener(GeofenceMoveAddListener.instance::invoke)
                    addOnFailureListener { Logger2.debug(LOG_TAG, "FailureAddListener") }
                }
            }
        } catch (e: UninitializedPropertyAccessException) {
            Logger2.debug(LOG_TAG, "updateGeofences call before start.")
        }
    }

    /**
     * Each new location recenters the fence, so the next exit is measured from here.
     */
    override fun onLocationChanged(location : Location?) {
        updateGeofences(location)
    }

    /**
     * Each alarm tick asks for an update, just as a fence exit does.
     */
    private val alarmRepeater = AlarmRepeater(context) {
        requestUpdate(1)
    }

    /**
     * The client must exist and the receiver must be registered before updateGeofences adds the
     * first fence, or an immediate INITIAL_TRIGGER_EXIT event could be missed.
     */
    override fun onStart() {
        Logger2.debug(LOG_TAG,"onStart")
        geofencingClient = LocationServices.getGeofencingClient(context)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleGeofenceEvent(intent)
            }
        }
        val filter = IntentFilter(GEOFENCE_MOVE_ACTION)
        // RECEIVER_NOT_EXPORTED stops other apps from sending this action. The geofence
        // PendingIntent is sent under this app's identity, so it still arrives.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // set initial geofences
        updateGeofences(LocationDb.getLastLocation(context))
        store.unregisterCatcherPersistent("Vehicle", this, Handler())
    }

    /**
     * The alarm is stopped and the receiver unregistered before fences are removed. receiver is
     * set to null, so a second onStop skips unregistering it.
     */
    override fun onStop() {
        Logger2.debug(LOG_TAG, "onStop")
        store.stopAllCatchers(this)
        alarmRepeater.stop()

        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }

        try {
            // Throws UninitializedPropertyAccessException if onStart never ran, which is caught
            // below. The alarm and receiver are already cleaned up by that point.
            geofencingClient.removeGeofences(pendingIntent).apply {
                addOnSuccessListener(GeofenceMoveRemoveListener.instance::invoke)
                addOnFailureListener { Logger2.debug(LOG_TAG, "FailureRemoveListener") }
            }
        } catch (e: UninitializedPropertyAccessException) {
            Logger2.debug(LOG_TAG, "stop call before start.")
        }
    }

    /**
     * Only bundles whose BundleType is 3 are read. A WALK VehicleType starts the alarm repeater
     * and any other value stops it. A missing VehicleType changes nothing.
     */
    override fun onNamedBundle(type: String, bundle: Bundle?) {
        if (bundle != null && bundle.getInt("BundleType") == 3) {
            val req = bundle.getString("VehicleType")?: return
            if (req == VehicleData.VehicleType.WALK.toString()) {
                EventLogger.logMessage("[GeofenceMoveTrigger]start walk.")
                alarmRepeater.start()
            } else {
                EventLogger.logMessage("[GeofenceMoveTrigger]stop walk.")
                alarmRepeater.stop()
            }
        }
    }

    // Runs the listener on a repeating alarm while walking.
    private class AlarmRepeater(
        private val context: Context,
        private val listener: Runnable
    ) : BroadcastReceiver() {
        private val alarmManager = context.getSystemService(AlarmManager::class.java)
        /**
         * Its action and request code identify the alarm that stop cancels; nothing adds data to
         * it, so it is immutable.
         */
        private val alarmIntent: PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(GEOFENCE_MOVE_ALARM).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        /**
         * Tracks whether this receiver is registered, since unregistering one that is not
         * registered throws IllegalArgumentException.
         */
        private var registered = false

        /**
         * Home and speakable place count as near within 300 m, the office within 500 m, and
         * negative distances never count. Example: office 400 m away gives 60000 ms, and all
         * places far away gives 150000 ms.
         */
        private fun repeatTime(): Long {
            val backHome = HomesDao.getCurrentHomeDistance(context).let { it >= 0f && it < 300f }
            val backOffice = HomesDao.getCurrentOfficeDistance(context).let { it >= 0f && it < 500f }
            val backSpeakable = HomesDao.getSpeakablePlaceDistance(context, LocationDb.getLastLocation(context))
                .let { it >= 0f && it < 300f }

            return if (backHome || backOffice || backSpeakable) {
                TimeUnit.SECONDS.toMillis(SHORT_REPEAT_INTERVAL.toLong())
            } else {
                TimeUnit.SECONDS.toMillis(LONG_REPEAT_INTERVAL.toLong())
            }
        }

        /**
         * Registers itself for the alarm action, then schedules the first tick one period from now
         * with that same period between ticks. Inexact repeating lets the system shift ticks, and
         * the period stays fixed until start runs again.
         */
        fun start() {
            registered = true
            IntentFilter().apply {
                addAction(GEOFENCE_MOVE_ALARM)
            }.let {
                context.registerReceiver(this, it, Context.RECEIVER_NOT_EXPORTED)
            }
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + repeatTime(), repeatTime(), alarmIntent)
        }

        /**
         * Cancelling the alarm first stops further ticks even when the receiver was never
         * registered.
         */
        fun stop() {
            alarmManager.cancel(alarmIntent)
            if(registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        /**
         * Forwards each alarm broadcast to the listener on the registering context's main thread.
         */
        override fun onReceive(context: Context, intent: Intent) {
            listener.run()
        }
    }
}
