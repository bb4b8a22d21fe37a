/*
 * Declares the settings lookups, event dispatch and per-listener registration calls of a catcher
 * registry. The registration calls return an int whose meaning is left to the implementer.
 */
package app.device2;

import android.os.Bundle;
import android.os.Handler;

import app.config.ConfigurationDispatcher;
import app.environment.listener.EnvListener;

import java.util.List;

interface CatcherRegistry {

	void dispatchEvent(String name, String actionType, Bundle data);

	boolean getBoolean(String name, boolean result);

	int getInt(String name, int result);

	long getLong(String name, long defaultValue);

	String getString(String name);

	String[] getStringArray(String name);

	void setListener(ConfigurationDispatcher listener);

	/**
	 * Takes a single name. registerCatchers takes a list and registerAll takes none. The
	 * unregister calls mirror them without a Handler.
	 */
	int registerCatcher(String name, EnvListener listener, Handler handler);

	int registerCatchers(List names, EnvListener listener, Handler handler);

	int registerAll(EnvListener listener, Handler handler);

	void unregisterAll(EnvListener listener);

	void unregisterCatcher(String name, EnvListener listener);

	void unregisterCatchers(List names, EnvListener listener);

}
