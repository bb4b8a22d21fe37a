/*
 * Shows a full-screen, non-focusable overlay view while the proximity sensor reports something
 * near, and removes it when the reading moves away or when certain broadcasts arrive. Sensor
 * callbacks run on a private HandlerThread and only post message 1 (add) or 2 (remove) to a
 * main-looper Handler. As a result, WindowManager add and remove calls, with the guardShown
 * updates that follow them, happen on the main thread. showGuard arms the guard and starts the
 * sensor; hideGuard and releaseThread disarm it, and releaseThread also unregisters both receivers
 * and quits the thread.
 */
package app.speech2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.NotificationIds;

import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class ProximityGuardScreen implements ProximitySensor.ProximityListener {
	private final Context appContext;
	private final ProximitySensor proximitySensor;
	private final HandlerThread guardThread = new HandlerThread(ProximityGuardScreen.class.getSimpleName());	
	private WindowManager windowManager=null;
	private WindowManager.LayoutParams layoutParams=null;
	private View guardView = null;
	private boolean guardShown= false;
	/**
	 * Volatile because callers write it on any thread and guardHandler reads it on the main
	 * thread; the add message is ignored while it is false.
	 */
	private volatile boolean guardEnabled = false;
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {	      
	    	// For the two state-change actions the view is hidden only when the boolean extra is
	    	// false, and the extra defaults to true when absent. Any other registered action, or a
	    	// null intent, hides it right away.
	    	if (intent != null) {
	    		String action = intent.getAction();
			    if ("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED".equals(action)) {
			    	final boolean welcomesheetState = intent.getBooleanExtra("jp.co.welrirel.android.keyguard.extra.STATE_CHANGE", true);
	    			if(welcomesheetState) {
	    				return;
	    			}
	    		} else if("jp.co.welrirel.android.emopa.action.local.DOCOMOLOCK_STATE_CHANGED".equals(action)) {
		    		final boolean docomoLockState = intent.getBooleanExtra("jp.co.welrirel.android.keyguard.extra.DOCOMOLOCK_STATE_CHANGE", true);
	    			if(docomoLockState) {
	    				return;
	    			}
		    	}
	   		}
	    	hideGuard();
	    }
	};
	
	public ProximityGuardScreen(Context context) {
		appContext =context;
		guardThread.start();
		// Readings are delivered on guardThread's looper, so the thread has to be started before
		// the sensor is built.
		proximitySensor = new ProximitySensor(context, new Handler(guardThread.getLooper()));
		proximitySensor.addListener(this);
		
		// Emoメモ停止
		IntentFilter ruleStop = new IntentFilter();
		ruleStop.addAction("jp.co.welrirel.android.emopar.action.STOP_EMOPAR_MEMO");
		// The same receiver is registered with the system for the stop action and with
		// LocalBroadcastManager for four local actions; releaseThread undoes both.
		context.registerReceiver(screenReceiver,ruleStop,Context.RECEIVER_EXPORTED);
		
		//Welfareのlockscreenの解除/ドコモロックの解除/ユーザーのInputに反応して消す
		IntentFilter stateChanges = new IntentFilter();
		stateChanges.addAction("jp.co.welrirel.android.emopa.action.local.WELCOMESHEET_STATE_CHANGED");
		stateChanges.addAction("jp.co.welrirel.android.emopa.action.local.DOCOMOLOCK_STATE_CHANGED");
		stateChanges.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
		stateChanges.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
		LocalBroadcastManager.getInstance(context).registerReceiver(screenReceiver, stateChanges);
		initGuardView();
	}
	
	private void initGuardView() {
		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);		
		layoutParams = new WindowManager.LayoutParams(
				           WindowManager.LayoutParams.MATCH_PARENT,		          
				           WindowManager.LayoutParams.MATCH_PARENT,		           
				           NotificationIds.OVERLAY_WINDOW_TYPE, 
								            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				           PixelFormat.TRANSLUCENT);
		 layoutParams.gravity = Gravity.CENTER_VERTICAL;	
				 
		 // touch guard layout
		 guardView = LayoutInflater.from(appContext).inflate(2131558652, null); 		 
		 guardShown = false;			
	}
	
	@Override
	public void onValueChanged(float value) {
		// A positive reading (far) posts remove, and zero or less (near) posts add. For example,
		// 5.0 removes the guard, and 0.0 shows it again if it is still enabled.
		if (value > 0) {
			guardHandler.sendEmptyMessage(2);
			DebugLog.debugLog("ProximityGuardScreen", "proxSensor remove!");
		} else {
			guardHandler.sendEmptyMessage(1);
			DebugLog.debugLog("ProximityGuardScreen", "proxSensor add!");
		}
	}
	
	public void releaseThread() {
		proximitySensor.stopListening();
		guardEnabled = false;
		guardHandler.sendEmptyMessage(2);
		appContext.unregisterReceiver(screenReceiver);
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(screenReceiver);
		guardThread.quitSafely();	
	}

	public void showGuard() {
		guardEnabled = true;
		guardHandler.sendEmptyMessage(1);
		proximitySensor.startListening();
	}
	
	public void hideGuard() {
        // Listening stops and the guard is disabled before the hide message, so late readings
        // cannot add the view again.
        proximitySensor.stopListening();
        guardEnabled = false;
        guardHandler.sendEmptyMessage(2);
	}
	
	Handler guardHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			if(null == windowManager || null == guardView || null == layoutParams) {
				return;
			}			
			switch (msg.what) {
			case 1:
				// Both checks keep addView from running twice for the same view or after the guard
				// has been disarmed.
				if (!guardShown && guardEnabled) {					
					windowManager.addView(guardView, layoutParams);	
					guardShown = true;
				}
				break;
			case 2:
				if (guardShown) {
					windowManager.removeView(guardView);
					guardShown = false;
				}
				break;
			}
		}
	};	

}
