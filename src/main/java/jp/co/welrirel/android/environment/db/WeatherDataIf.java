/*
 * Asks LorroDorManager to fetch weather for a given location, sending a "Weather" event whose
 * bundle carries the request settings and the listener to notify.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

import app.environment.listener.KeyListener;

import app.device2.Logger2;
import app.device2.LorroDorManager;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * 天気情報データのインターフェース
*/
public final class WeatherDataIf extends DataInterface {
	
	public void updateSpecifiedLocation(Context context, 
										Location location, 
										String reason, 
										KeyListener listenerToNotify) {
		final LorroDorManager manager = LorroDorManager.getInstance(context);
		
        // With a null location nothing is sent, so the listener is never handed on.
        if (location != null) {
		    Logger2.verbose(WeatherDataIf.class.getSimpleName(), "updateSpecifiedLocation " +
		            " reason: " + reason + ", location: " + location);

        	// The timeout is 30 seconds, expressed as 30000 milliseconds.
        	int timeout = 30 * 1000;
        	Bundle data = new Bundle();
        	data.putInt("Timeout", timeout);
        	data.putParcelable("Location", location);
        	// The reason string travels under the "AREA" key.
        	data.putString("AREA", reason);
        	data.putBoolean("DownloadAsync", true);
        	// Wraps the single listener in a one-element array so it can go into the bundle as a
        	// Serializable.
        	KeyListener[] keyListeners = new KeyListener[] { listenerToNotify };
        	data.putSerializable("ListenerToNotify", keyListeners);

        	manager.sendEvent("Weather",
			              WeatherDataIf.class.getSimpleName(),
			              data);
        }
	}
}
