/*
 * Announces an estimated getoff station. When a timestamp event arrives for a landmark and
 * speaking is enabled, it stores the station name, read name and time in AppPreferences, then
 * raises the agent to HIGH and notifies that it has something to speak. When Sotopar connects
 * while the stored vehicle type is CAR or TRAIN, it raises HIGH again without storing new data. A
 * getoff action, an error action, or any output message hides the agent.
 */
package jp.co.welrirel.android.emopar.planner.getoffStation;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.VehicleTypeStore;

import app.citycode.LandmarkExplorer;

import app.environment.listener.VehicleActionListener;
import app.environment.listener.TimestampListener;

import app.util.DebugLog;

import settings.AppPreferences;

import android.location.Location;
import android.os.Handler;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * An agent that announces the user's estimated getoff station.
 */
public class GetoffStationPlanner extends AbstractPlannerWithSotopar implements TimestampListener,
        VehicleActionListener {

    @Override
    public void onTimestamped(String landmarkId, long date) {
        // When speaking is disabled, the event is only logged: nothing is stored and priority is
        // unchanged.
        if (!isSpeakEnabledHere()) {
            DebugLog.debugLog("GetoffStationPlanner", "Earphone and talk-style setting is off");
            return;
        }

        // The station is looked up by the landmark id from the event, and its names are stored for
        // the spoken output.
        LandmarkData lm = LandmarkExplorer.findStationById(getAppContext(), landmarkId);
        AppPreferences key = AppPreferences.getInstance();
        key.putString("KeyEstimatedGetOffStationName", lm.getName());
        key.putString("KeyEstimatedGetOffStationReadName", lm.getReadName());
        key.putLong("KeyEstimatedGetOffTIME", date);
        setPriorityWithValue(SpeechPriority.HIGH, 25);
        // This sets the retrigger flag together with the HIGH priority before notifying the
        // dispatcher of a speak candidate.
        setRetriggerPending(true);
        notifyExtra("Appliance", "getoff");
        notifySpeakCandidate();
    }

    @Override
    public void onSotoparConnected() {
        VehicleData.VehicleType vehicle = VehicleTypeStore.getVehicleType(getAppContext());
        // Other vehicle types leave the priority as it is.
        if (vehicle == VehicleData.VehicleType.CAR || vehicle == VehicleData.VehicleType.TRAIN) {
            setPriorityWithValue(SpeechPriority.HIGH, 25);
            notifyExtra("Appliance",
                    "getoff");
            notifySpeakCandidate();
        }
    }

    @Override
    public String getAgentName() {
        return "GetoffStation";
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onVehicleAction(VehicleAction action, Location loc, long t, int delay, String vehicleId) {
        // Getting off or an error ends the announcement by hiding the agent.
        if (action == VehicleAction.GETOFF_CAR || action == VehicleAction.GETOFF_TRAIN
                || action == VehicleAction.ERROR) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType msg) {
        // Once the announcement has been output, the agent hides until the next timestamp or
        // Sotopar connection.
        setPriority(SpeechPriority.INVISIBLE);
    }

}
