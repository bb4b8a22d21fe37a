/*
 * Detects double taps and dispatches an event whose EventType is 0 in power-save conditions (near
 * a home, or headset plugged) and 1 otherwise. Taps arrive either as broadcasts handled by
 * tapReceiver, which checks permissions, a two-second debounce and per-action enable flags, or
 * from a touch-panel trigger sensor that calls onDoubleTap directly. When a trigger sensor exists,
 * displayStateListener arms it only while doze wake-up is enabled and the display is off or
 * dozing. Without one, the touch panel's own detection is switched instead. onCommand sets the
 * enable flags, and updateDozeWakeup turns them and the lock state into dozeWakeupEnabled.
 */
package jp.co.welrirel.android.environment.catcher.emomemo;

import app.db.HomesDao;

import app.environment.listener.CountedListener;

import app.util.EventLogger;

import app.device2.Logger2;

import app.vellanix.ScreenLockState;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.systemwrapper.AudioStreamUtil;
import jp.co.welrirel.android.systemwrapper.TouchPanelWrapper;

public class EmoMemoTriggerCatcher extends AbstractCatcher {
	private static final String TAG = "EmoMemoTrigger";
	private boolean enableScreenOn;
	private boolean enableScreenOff;
	/**
	 * Reset in onCatcherStart, so tap broadcasts within two seconds after start are dropped.
	 */
	private long lastTapTime = -1L;
    /**
     * Written only by setTouchPanelDozeWakeup and read by displayStateListener to decide whether
     * the trigger sensor is armed.
     */
    private boolean dozeWakeupEnabled;
	private SensorManager sensorManager;
	private Sensor triggerSensor;
	private CountedListener displayStateListener = new CountedListener() {
		@Override
		public void onCounted(int displayState) {
			Logger2.debug("EmoMemoTriggerCatcher", "onDisplayStateChanged:" + displayState);
			if (dozeWakeupEnabled && (displayState == Display.STATE_OFF || displayState == Display.STATE_DOZE)) {
				// A trigger sensor fires once per request, so it is armed here and re-armed in
				// triggerListener.
				sensorManager.requestTriggerSensor(triggerListener, triggerSensor);
			} else {
				sensorManager.cancelTriggerSensor(triggerListener, triggerSensor);
			}
		}
	};

	private BroadcastReceiver tapReceiver = new BroadcastReceiver() {
		                                      @Override
		                                      public void onReceive(Context context, Intent intent){
				            	// Without both permissions every action is ignored, including the
				            	// local screen-off notice.
				            	if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
					return;
				}
				String action = intent.getAction();
					Logger2.debug("EmoMemoTriggerCatcher", "onReceive: "+action);
					if ( "jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(action) ){
						// Screen-off re-evaluates doze wake-up without forcing, clears the stored
						// preference and stops, so it never counts as a tap.
						updateDozeWakeup( false );
						putBoolean("KEY_EMOMEMO_PREFER_ON", false);
						return;
					}
					final long previousTapTime = lastTapTime;
					// Updated before any filter, so a rejected tap also restarts the window: with
					// the previous tap at 10,000 ms, one at 11,500 ms is dropped and the next must
					// come after 13,500 ms.
					lastTapTime = System.currentTimeMillis();
					if (lastTapTime <= previousTapTime + 2000L) {
						return;
					}
		            // The screen-on-by-double-tap action is gated by enableScreenOff; the
		            // keyguard, widget and GET_TAP actions are gated by enableScreenOn.
		            if ("jp.co.welrirel.android.intent.action.ACTION_SCREEN_ON_BY_DOUBLE_TAP".equals(action)) {
						if (!enableScreenOff) {
							return;
						}
		            } else if ("jp.co.welrirel.android.keyguard.action.NOTIFY_DOUBLE_TAP".equals(action) ||
		                "jp.co.welrirel.android.keyguard.WIDGET_DOUBLE_TAP_ACTION".equals(action) || 
					"jp.co.welrirel.android.emopar.emomemo.action.GET_TAP".equals(action) ) {
						if (!enableScreenOn) {
							return;
						}
		            }
					boolean isRinging = AudioStreamUtil.isStreamActive(AudioManager.STREAM_RING,0);
					boolean isInCall = AudioStreamUtil.isStreamActive(AudioManager.STREAM_VOICE_CALL,0);
					if(isRinging|| isInCall){
						return;
					}
					boolean isPowerSave = HomesDao.isNearAnyHome(getContext()) || getSensor().getInt("KeyHeadsetPlugState",0) == 1;
					sendEvent(isPowerSave ? 0 : 1);
				}
	};	
    private TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
			Logger2.debug("EmoMemoTriggerCatcher", "onDoubleTapTrrigered");
            // onDoubleTap skips the permission, debounce and enable-flag checks that the broadcast
            // path applies.
            onDoubleTap();
			sensorManager.requestTriggerSensor(triggerListener, triggerSensor);
        }
    };
    
    /**
     * Acts only when the requested state differs or _forceChange is set; the touch panel is
     * switched only when no trigger sensor exists, but the flag is stored either way.
     */
    private void setTouchPanelDozeWakeup( boolean _enable, boolean _forceChange ){
        if( ( dozeWakeupEnabled != _enable )
        				|| _forceChange ){
            Logger2.debug( "EmoMemoTriggerCatcher", "changeTouchPanelDozeWakeup:enable = " + _enable
            		+ ", forceChange = " + _forceChange
            		+ "(mIsEnableTouchPanelDozeWakeup = " + dozeWakeupEnabled + ")" );
            if (triggerSensor == null){
                TouchPanelWrapper.setDoubleTapDetection(_enable);
            }
            dozeWakeupEnabled = _enable;
        }
    }

	public static String getTag(){
		return TAG;
	}
	
	private void sendEvent(int eventType) {
		Bundle bundle = new Bundle();
		bundle.putInt("EventType", eventType);
		// Callers here pass only 0 or 1, so the stored preference is set to false.
		putBoolean("KEY_EMOMEMO_PREFER_ON", eventType == 2);
		dispatchEvent(TAG, bundle);
		EventLogger.logMessage(TAG + ":" + eventType);
	}	
	
	private void updateDozeWakeup(boolean forceChange) {
		// With the screen lock disabled, doze wake-up stays off; otherwise it follows
		// enableScreenOff.
		if (ScreenLockState.isScreenLockDisabled()) {
                    setTouchPanelDozeWakeup( false, forceChange );
		} else {
                    setTouchPanelDozeWakeup( enableScreenOff, forceChange );
		}
	}

	public void onDoubleTap() {
		boolean isRinging = AudioStreamUtil.isStreamActive(AudioManager.STREAM_RING,0);
		boolean isInCall = AudioStreamUtil.isStreamActive(AudioManager.STREAM_VOICE_CALL,0);
		if(isRinging|| isInCall){
			return;
		}
		boolean isPowerSave = HomesDao.isNearAnyHome(getContext()) || getSensor().getInt("KeyHeadsetPlugState",0) == 1 ;
		sendEvent(isPowerSave ? 0 : 1);
	}

	@Override
	public int onCatcherStart() {
		lastTapTime = System.currentTimeMillis();
					Logger2.debug("EmoMemoTriggerCatcher", "start");
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.intent.action.ACTION_SCREEN_ON_BY_DOUBLE_TAP");
        filter.addAction("jp.co.welrirel.android.keyguard.action.NOTIFY_DOUBLE_TAP");
        filter.addAction("jp.co.welrirel.android.emopar.emomemo.action.GET_TAP");
        filter.addAction("jp.co.welrirel.android.keyguard.WIDGET_DOUBLE_TAP_ACTION");
        getContext().registerReceiver( tapReceiver, filter, Context.RECEIVER_EXPORTED );
        // The same receiver also takes the local screen-off notice, so it is registered, and later
        // unregistered, with both mechanisms.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver( tapReceiver, new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		triggerSensor = (sensorManager != null) ? TouchPanelWrapper.findDoubleTapSensor(sensorManager) : null;
		// Forced, so the touch panel state is applied at start even when dozeWakeupEnabled already
		// matches.
		updateDozeWakeup(true);
		// Called only when a trigger sensor was found, with a Handler bound to the calling
		// thread's looper.
		if (triggerSensor != null)
			getSensor().unregisterAll(displayStateListener, new Handler());
		return 0;
	}

	@Override
	public int onCatcherStop() {
					Logger2.debug("EmoMemoTriggerCatcher", "stop");
		getSensor().stopAllCatchers(displayStateListener);
            // Forced off, so detection is switched off regardless of the stored flag.
            setTouchPanelDozeWakeup( false, true );
		getContext().unregisterReceiver( tapReceiver );
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver( tapReceiver );
		super.onCatcherStop();
		return 0;
	}

	@Override
	public int onCommand(String name, Bundle params) {
        // Only keys present in params change a flag; the doze state is then re-evaluated without
        // forcing.
        if (params.containsKey("ParamEmoMemoEnableScreenOn"))
			enableScreenOn = params.getBoolean("ParamEmoMemoEnableScreenOn");
        if (params.containsKey("ParamEmoMemoEnableScreenOff"))
			enableScreenOff = params.getBoolean("ParamEmoMemoEnableScreenOff");
		updateDozeWakeup(false);
		return 0;
	}

	@Override
	public int getCatcherType() {
		return 0;
	}
}
