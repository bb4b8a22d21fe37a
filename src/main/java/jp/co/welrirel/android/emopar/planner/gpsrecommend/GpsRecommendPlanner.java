/*
 * Speech agent that urges turning location on while the device's location mode is off. On resume
 * it picks a scheduler by edition: HomeWifiGpsRecommendScheduler for the lite edition,
 * GpsRecommendScheduler otherwise. It starts that scheduler with the current mode and starts a
 * LocationModeMonitor whose changes feed scheduler.setEnabled. The scheduler reports back through
 * schedulerCallback, which maps its states to speech priority and registers the settings observer
 * with the dispatcher. onReset stops both the monitor and the scheduler.
 */
package jp.co.welrirel.android.emopar.planner.gpsrecommend;

import app.environment.listener.StartStopListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;
import app.util.LocationModeMonitor;
import app.util.LocationModeUtils;

import android.os.Handler;
import android.provider.Settings;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class GpsRecommendPlanner extends AbstractSpeechAgent {

	final private LocationModeMonitor.LocationModeListener locationListener = (boolean isEnabled) ->
			onLocationEnabledChanged(isEnabled);

	/**
	 * Bridge the scheduler calls into. An unreadable location setting counts as location off, and
	 * a MIDDLE state is set with the value 75.
	 */
	final private GpsRecommendScheduler.GpsRecommendCallback schedulerCallback = new GpsRecommendScheduler.GpsRecommendCallback() {
		@Override
		public boolean isLocationEnabled() {
			try {
				return isLocationModeOn();
			} catch (Settings.SettingNotFoundException e) {
				return false;
			}
		}

		@Override
		public void onStateChanged(SpeechPriority priority) {
			if (priority == SpeechPriority.MIDDLE) {
				setPriorityWithValue(priority, 75);
			} else {
				setPriority(priority);
			}
		}

		@Override
		public void onSettingsChanged() {
			try {
				scheduler.setEnabled(isLocationModeOn());
			} catch (Settings.SettingNotFoundException e) {
				DebugLog.logInfo(TAG, e.getMessage());
			}
		}

		@Override
		public void registerSettingsObserver() {
			getDispatcher().registerListener(settingsObserver, new Handler());
		}

		@Override
		public void unregisterSettingsObserver() {
			getDispatcher().unregisterListener(settingsObserver);
		}

	};

	/**
	 * Registered and unregistered only by the scheduler through the callback. When the dispatcher
	 * starts it, the scheduler is re-enabled from the current mode, and a missing setting is
	 * ignored.
	 */
	private StartStopListener settingsObserver = new StartStopListener() {
		@Override
		public void onStart() {
			try {
				scheduler.setEnabled(isLocationModeOn());
			} catch (Settings.SettingNotFoundException e) {
			}
		}

		@Override
		public void onStop() {
		}
	};

	private final static String TAG = "GpsRecommendPlanner";

	private GpsRecommendScheduler scheduler = null;
	private LocationModeMonitor locationModeWatcher;

	private GpsRecommendScheduler getScheduler() {
		if (scheduler == null) {
			if(EditionUtility.isLiteEdition(getAppContext())){
				scheduler = new HomeWifiGpsRecommendScheduler(getAppContext(), schedulerCallback);
			}else{
				scheduler = new GpsRecommendScheduler(getAppContext(), schedulerCallback);
			}
		}
		return scheduler;
	}

	private LocationModeMonitor getLocationModeWatcher() {
		if (locationModeWatcher == null) {
			locationModeWatcher = new LocationModeMonitor(getAppContext(), locationListener);
		}
		return locationModeWatcher;
	}

	/**
	 * Any mode other than LOCATION_MODE_OFF counts as on; the name table is used only to log the
	 * mode.
	 */
	private boolean isLocationModeOn() throws Settings.SettingNotFoundException {
		int mode = LocationModeUtils.getLocationMode(getAppContext());
		DebugLog.debugLog(TAG, "LocationMode " + (new String[]{"OFF", "GPS ONLY", "BATTERY SAVING", "GPS+NETWORK"})[mode]);
		return mode != Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * Turning location on hides the agent at once, before the scheduler ends its own reminder
	 * work.
	 */
	private void onLocationEnabledChanged(boolean isEnabled) {
		if (isEnabled) {
			setPriority(SpeechPriority.INVISIBLE);
		}
		scheduler.setEnabled(isEnabled);
	}

	@Override
	public String getAgentName() {
		return "GpsRecommend";
	}

	@Override
	public void onResume() {
		super.onResume();

		// getScheduler creates the scheduler once and keeps it across resumes.
		scheduler = getScheduler();
		try {
			scheduler.startScheduling(isLocationModeOn());
		} catch (Settings.SettingNotFoundException e) {
			DebugLog.logInfo(TAG, e.getMessage());
		}

		locationModeWatcher = getLocationModeWatcher();
		locationModeWatcher.startMonitoring();
	}

	@Override
	public void onReset() {
		locationModeWatcher.stopMonitoring();
		scheduler.stop();

		super.onReset();
	}

	@Override
	public void onMessage(OutputType type) {
		super.onMessage(type);

		// Once the reminder has been output, the agent hides until the scheduler raises it again.
		setPriority(SpeechPriority.INVISIBLE);
	}
}
