/*
 * Turns shake triggers into catcher events. onCatcherStart uses a hub-based ShakeDetector when the
 * VellaNix facade is present and a ShakeSensorDetector otherwise. Each trigger is logged, stored
 * through ShakeCountStore on a background thread and dispatched as a type 201 event with its
 * timestamp.
 */
package jp.co.welrirel.android.environment.catcher.handset.shake;

import app.db.ShakeCountStore;

import app.vellanix.VellaNixFacade;

import app.shake.ShakeDetector;
import app.shake.ShakeListener;
import app.shake.ShakeSensorDetector;
import app.shake.ShakeSource;

import app.util.EventLogger;

import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class ShakeCatcher extends AbstractCatcher implements ShakeListener {
	private ShakeSource shakeDetector;

	private void postShakeEvent(long now) {
		ShakeCountStore.recordShake(getContext(), now);
	}

	public static String getCatcherName() {
		return "Shake";
	}

	@Override
	public void onTriggered() {
		long now = System.currentTimeMillis();

		EventLogger.logShake();

		// The store write runs off the calling thread. now is read once, so the stored shake and
		// the dispatched event carry the same time.
		new Thread(() -> postShakeEvent(now)).start();

		Bundle bundle = new Bundle();
		bundle.putInt("EventType", 201);
		bundle.putLong("EventCurrentTime", now);
		dispatchEvent(getCatcherName(), bundle);
	}

	@Override
	public int onCatcherStart() {
		if (VellaNixFacade.isVellaNixAvailable(getContext()) == true) {
			shakeDetector = new ShakeDetector(getContext(), this);
		} else {
			shakeDetector = new ShakeSensorDetector(getContext(), this);
		}

		shakeDetector.start();
		return 0;
	}

	@Override
	public int onCatcherStop() {
		// Relies on onCatcherStart having assigned shakeDetector.
		shakeDetector.stop();
		return 0;
	}
}
