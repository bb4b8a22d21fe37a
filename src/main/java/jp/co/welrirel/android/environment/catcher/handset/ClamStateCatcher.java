/*
 * Reports a clam open or closed flag taken from the configuration's hardKeyboardHidden and
 * publishes it in the catcher bundle under KeyClamState. The initial value is stored at start
 * without an event. Later configuration changes dispatch an event only when the flag differs. Both
 * lifecycle methods return 3 when no ConfigurationDispatcher is available.
 */
package jp.co.welrirel.android.environment.catcher.handset;

import app.config.ConfigurationListener;
import app.config.ConfigurationDispatcher;

import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * 　クラムの開閉状態を検出するカッチャ.<br>
 */
public class ClamStateCatcher extends AbstractCatcher implements ConfigurationListener {

	private int clamState = 0;

	/**
	 * Gives 1 only on an NFP edition with the hard keyboard reported hidden; every other case,
	 * including other editions, gives 0.
	 */
	private int computeClamState(Configuration config) {
		if(!EditionUtility.isNfpEdition(getContext())) {
			return 0;
		}
		return (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) ? 1 : 0;
	}

	public static String getTag() {
		return "Clam";
	}

	@Override
	protected int onCatcherStart() {
		ConfigurationDispatcher configurationDispatcher = getSensorInfo();
		if (configurationDispatcher != null) {
			final Configuration config = configurationDispatcher.getConfiguration();
			if (config != null) {
				clamState = computeClamState(config);
				// A null configuration leaves clamState at its previous value and the bundle
				// untouched, but the listener is still added.
				getBundle().putInt("KeyClamState", clamState);
			}
			configurationDispatcher.addListener(this);
		} else {
			// Without a dispatcher no listener is added, and onCatcherStop also returns 3.
			return 3;
		}
		return 0;
	}

	@Override
	protected int onCatcherStop() {
		ConfigurationDispatcher configurationDispatcher = getSensorInfo();
		if (configurationDispatcher != null) {
			configurationDispatcher.removeListener(this);
		} else {
			return 3;
		}
		return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		int nextState = computeClamState(config);
		// Example: going from 0 to 1 updates the bundle and dispatches once; a second change
		// reporting 1 sends nothing.
		if(nextState != clamState) {
			getBundle().putInt("KeyClamState", nextState);
			Bundle bundle = new Bundle();
			bundle.putInt("KeyClamState", nextState);
			dispatchEvent(getTag(), bundle);
		}
		clamState = nextState;
	}


}
