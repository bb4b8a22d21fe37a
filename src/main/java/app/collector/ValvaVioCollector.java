/*
 * Reports three dock states as booleans. Each is read live from DockAvailability with the stored
 * Context whenever its key is requested.
 */
package app.collector;

import android.content.Context;

import dock.DockAvailability;

public class ValvaVioCollector extends AbstractDataCollector {

	/**
	 * Passed to every DockAvailability query.
	 */
	private final Context context;

	private static final String KEY_IS_DOCK_CONNECTED = "IsValvaVioConnected";
	private static final String KEY_HAS_DOCK_FUNCTION = "IsValvaVioSupported";
	private static final String KEY_DOCK_SETTING = "IsValvaVioSettingOn";
	
	public ValvaVioCollector(Context context) {
		this.context = context;

		addVariable(ValueType.Boolean, KEY_IS_DOCK_CONNECTED);
		addVariable(ValueType.Boolean, KEY_HAS_DOCK_FUNCTION);
		addVariable(ValueType.Boolean, KEY_DOCK_SETTING);
	}

	@Override
	void loadVariable(String key, String... options) {
		if (key == null) {
			return;
		}

		// Each case passes the options along with its value. A null key or any other key writes
		// nothing.
		switch (key) {
			case KEY_IS_DOCK_CONNECTED:
				putBoolean(key, DockAvailability.isConnected(context), options);
				break;
			case KEY_HAS_DOCK_FUNCTION:
				putBoolean(key, DockAvailability.isAvailable(context), options);
				break;
			case KEY_DOCK_SETTING:
				putBoolean(key, DockAvailability.isDockingEnabled(context), options);
			default:
				break;
		}
	}
}
