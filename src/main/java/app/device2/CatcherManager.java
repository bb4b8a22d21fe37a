/*
 * Connects environment catchers to listeners. The constructor builds an EnvironmentListenerManager
 * registry, an EnvironmentCatcherManager that reports events back through onEvent, and a
 * CatcherModeFilter. Registration calls pass a listener to the registry and start each catcher
 * name the registry returns. Removal calls stop each name the registry returns. Incoming catcher
 * events pass the mode filter before they reach the registry's listeners. Setting lookups check
 * the local settings Bundle first and then the catcher manager, while dispatchEvent routes debug
 * interrupts, mode changes and other update requests.
 */
package app.device2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.config.ConfigurationDispatcher;
import app.environment.listener.EnvListener;
import app.environment.listener.EnvironmentListenerManager;
import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.catcher.EnvironmentCatcherManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CatcherManager implements AbstractCatcher.EventHandler {

	/**
	 * Empty Bundle that is also handed to the catcher manager at construction; every getter checks
	 * it before falling back to the catcher manager.
	 */
	private final Bundle settings;
	private final Context context;
	/**
	 * Only stored by setListener and returned by getListener; nothing in this class calls it.
	 */
	private ConfigurationDispatcher listener;
	private EnvironmentListenerManager registry;
	private CatcherModeFilter modeFilter;
	private EnvironmentCatcherManager catcherManager;

	public CatcherManager(final Context context) {
		this.context = context;
		this.settings = new Bundle();
		this.registry = new EnvironmentListenerManager(context);
		// This object is passed twice, once as the AbstractCatcher.EventHandler whose onEvent
		// receives catcher events.
		this.catcherManager = new EnvironmentCatcherManager(context, this, this, settings);
		this.modeFilter = new CatcherModeFilter(context);
	}

	// Pauses or resumes the mode-dependent catchers depending on the current ringer mode.
	private void applyModeChange() {
		// The rest runs only when BuildCheck.isDisabled() returns true; otherwise a mode change
		// does nothing.
		if (!BuildCheck.isDisabled())
			return;
		List active = catcherManager.getRunningCatcherNames();
		List registrations = registry.getEventNames();
		Logger2.debug("MODE", "active before: " + active.toString());
		Logger2.debug("MODE", "registered: " + registrations.toString());
		// With the ringer on, every running catcher in the stoppable list is stopped. Otherwise
		// each registered name that is stoppable and not running is started. Example: with the
		// ringer on and [PickUp, Light, Drop] running, PickUp and Light stop, while Drop is not in
		// the stoppable list and keeps running.
		if (modeFilter.isRingerOn()) {
			List toStop = modeFilter.getCatchersToStop(active);
			for (Iterator iterator = toStop.iterator(); iterator.hasNext();) {
				String catcher = (String) iterator.next();
				catcherManager.stopCatcher(catcher);
			}

			Logger2.debug("MODE", "active after: " + catcherManager.getRunningCatcherNames());
			Logger2.debug("MODE", "pause: " + toStop);
		} else {
			List toStart = modeFilter.getCatchersToStart(active, registrations);
			for (Iterator iterator = toStart.iterator(); iterator.hasNext();) {
				String catcher = (String) iterator.next();
				catcherManager.startCatcher(catcher);
			}

			Logger2.debug("MODE", "active after: " + catcherManager.getRunningCatcherNames());
			Logger2.debug("MODE", "resume: " + toStart);
		}
	}

	@Override
	public void onEvent(final String catcherName, final Bundle args) {
		// Events from catchers restricted by the ringer or the call state are dropped here and
		// never reach any registered listener.
		if (!modeFilter.isRestricted(catcherName)) {
			registry.onEvent(catcherName, args);
		}
	}

	public ConfigurationDispatcher getListener() {
		return listener;
	}

	public boolean getBoolean(final String name, final boolean default_) {
		// A key in the local Bundle wins over the catcher manager's value, even when the Bundle
		// holds a different type; the same precedence applies in the getInt, getLong, getString
		// and getStringArray methods.
		if (settings.containsKey(name)) {
			return settings.getBoolean(name, default_);
		} else {
			return catcherManager.getBooleanValue(name, default_);
		}
	}

	public int getInt(final String name, final int default_) {
		// The illuminance level is read live from sensor hub type 7, the index of "Light" in
		// VellaNixPowerManager's names. It ignores settings.
		if ("LightDetection.IlluminanceLevel".equals(name)) {
			return VellaNixPowerManager.readSensorValue(context, 7, default_);
		}
		if (settings.containsKey(name)) {
			return settings.getInt(name, default_);
		} else {
			return catcherManager.getIntValue(name, default_);
		}
	}

	public long getLong(final String name, final long default_) {
		if (settings.containsKey(name)) {
			return settings.getLong(name, default_);
		}
		return catcherManager.getLongValue(name, default_);
	}

	public String[] getStringArray(final String name) {
		// The debug key builds one entry per catcher name, followed by each caller name on its own
		// indented line. Example: catcher Shake with callers A and B gives "Shake\n  A\n  B\n".
		if ("DebugActiveCatchers".equals(name)) {
			List activeCatchers = catcherManager.getCatcherNames();
			List result = new ArrayList();
			for (Iterator iterator = activeCatchers.iterator(); iterator.hasNext();) {
				String catcher = (String) iterator.next();
				StringBuilder line = new StringBuilder(catcher);
				List callers = registry.getCallerNames(catcher);

				for (Iterator callerIterator = callers.iterator(); callerIterator.hasNext();) {
					String listener = (String) callerIterator.next();
					line.append("\n  ");
					line.append(listener);
				}
				line.append("\n");
				result.add(line.toString());
			}
			return (String[]) result.toArray(new String[result.size()]);
		}
		if (settings.containsKey(name)) {
			return settings.getStringArray(name);
		} else {
			return catcherManager.getStringArrayValue(name);
		}
	}

	public String getString(final String name) {
		if (settings.containsKey(name)) {
			return settings.getString(name);
		} else {
			// On a miss the catcher manager's catcher description is returned, not a stored string
			// value.
			return catcherManager.getCatcherDescription(name);
		}
	}

	public void setListener(final ConfigurationDispatcher listener) {
		this.listener = listener;
	}

	public void unregisterAll(final EnvListener listener, final Handler handler) {
		// Passes false to the registry for the whole-listener form and starts every name returned,
		// with no ringer check.
		List toStart = registry.registerListener(listener, handler, false);
		for (Iterator iterator = toStart.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			catcherManager.startCatcher(catcher);
		}
	}

	public void unregisterCatcher(final String event, final EnvListener listener, final Handler handler) {
		unregisterCatchers(Collections.singletonList(event), listener, handler);
	}

	public void unregisterCatchers(final List list, final EnvListener listener, final Handler handler) {
		List toStart = registry.registerListeners(list, listener, handler, false);
		for (Iterator iterator = toStart.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			// A name restricted by the ringer is not started here, even though the registry call
			// above has already taken it.
			if (!modeFilter.isRestrictedByRinger(catcher)) {
				catcherManager.startCatcher(catcher);
			}
		}

	}

	public void unregisterAllPersistent(final EnvListener listener, final Handler handler) {
		// Same as unregisterAll, but the registry gets true for the persistent flag.
		List toStart = registry.registerListener(listener, handler, true);
		for (Iterator iterator = toStart.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			catcherManager.startCatcher(catcher);
		}

	}

	public void unregisterCatcherPersistent(final String event, final EnvListener listener, final Handler handler) {
		unregisterCatchersPersistent(Collections.singletonList(event), listener, handler);
	}

	public void unregisterCatchersPersistent(final List list, final EnvListener listener, final Handler handler) {
		// Unlike unregisterCatchers, this variant starts each returned name without consulting the
		// ringer filter.
		List toStart = registry.registerListeners(list, listener, handler, true);
		for (Iterator iterator = toStart.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			catcherManager.startCatcher(catcher);
		}

	}

	public void dispatchEvent(final String catcherName, final String actionType, final Bundle data) {
		// The debug-interrupt key is checked first, so such a Bundle goes to VellaNixPowerManager
		// whatever actionType says. When getInstance returns null, the event is dropped. The data
		// argument must be non-null.
		if (data.containsKey("VellaNixPowerManagerDebugInterruptType")) {
			VellaNixPowerManager vellaNixPowerManager = VellaNixPowerManager.getInstance(context);
			if (vellaNixPowerManager != null) {
				vellaNixPowerManager.dispatchDebugInterrupt(data);
			}
		} else if ("ModeManager.MODE_CHANGE".equals(actionType)) {
			applyModeChange();
		} else {
			catcherManager.handleUpdateRequest(catcherName, actionType, data);
		}
	}

	public void stopAllCatchers(final EnvListener listener) {
		// Only the names the registry reports back are stopped. The catcher manager is not asked
		// to stop anything else.
		List toStop = registry.unregisterListener(listener);
		for (Iterator iterator = toStop.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			catcherManager.stopCatcher(catcher);
		}

	}

	public void stopCatcher(final String event, final EnvListener listener) {
		stopCatchers(Collections.singletonList(event), listener);
	}

	public void stopCatchers(final List list, final EnvListener listener) {
		List toStop = registry.unregisterListeners(list, listener);
		for (Iterator iterator = toStop.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			catcherManager.stopCatcher(catcher);
		}

	}

}
