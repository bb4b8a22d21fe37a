/*
 * Shows a prompt and holds a partial wake lock. After five seconds it sends a Battery event with a
 * bundle of fixed values through LorroDorManager, then releases the lock.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * 減電デバッグデータの設定
 */
public class LowBatteryDebug extends DebugItem {
	public LowBatteryDebug(final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "減電";
	}

	@Override
	public String getKey() {
		return "LowBattery";
	}

	@Override
	public void showDialog() {
	    Toast.makeText( getContext(),"画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();
        PowerManager pm = (PowerManager) getContext().getSystemService( Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");

        // The partial wake lock keeps the CPU running for the five seconds, so the delayed event
        // still fires after the screen is turned off as the toast asks.
        wl.acquire();
        Handler handler = new Handler();
        handler.postDelayed( () -> {
			final Bundle bdl = new Bundle();
			bdl.putBoolean( "ForceNotify", true );
			bdl.putInt("keyBatteryLevel", 10 );
			bdl.putLong("lastupdate", System.currentTimeMillis() );
			bdl.putInt("event_type", 3 );

			final LorroDorManager manager = LorroDorManager.getInstance( getContext() );
			manager.sendEvent( "Battery", "LowBatteryDebug", bdl );

			wl.release();
		}, 5000  );

	}
}
