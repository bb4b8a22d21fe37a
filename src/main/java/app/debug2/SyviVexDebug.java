/*
 * Asks for the screen to be turned off and holds a partial wake lock. After five seconds it sends
 * a SyviVex event with ForceNotify set through LorroDorManager, then releases the lock.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * 電車遅延情報のデバッグデータ設定クラス
 */
public class SyviVexDebug extends DebugItem {

	public SyviVexDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "電車遅延発生";
	}

	@Override
	public String getKey() {
		return "SyviVexDebug";
	}

	@Override
	public void showDialog() {
        Toast.makeText( getContext(),"画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();
        PowerManager pm = (PowerManager) getContext().getSystemService( Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");

        wl.acquire();
        Handler handler = new Handler();
        handler.postDelayed( () -> {
			final Bundle bdl = new Bundle();
			bdl.putBoolean( "ForceNotify", true );

			final LorroDorManager manager = LorroDorManager.getInstance( getContext() );
			// The second argument is getKey(), so changing the key also changes what this event
			// carries in that position.
			manager.sendEvent( "SyviVex", getKey(), bdl );

			wl.release();
		}, 5000  );
    }
}
