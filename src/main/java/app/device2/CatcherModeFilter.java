/*
 * Decides which catcher names are held back by the ringer mode or by the call state, using
 * AudioManager and the pose from ObnoViaFacade. CatcherManager asks it which catchers to stop or
 * start on a mode change, and uses isRestricted to filter events. Each restriction check returns
 * false unless BuildCheck.isDisabled() is true.
 */
package app.device2;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import obnovia.ObnoViaFacade;

public class CatcherModeFilter {

	private static final List CALL_RESTRICTED_CATCHERS = Arrays.asList(new String[] { "PickUp", "Aperiodic" });
	private static final List STOPPABLE_CATCHERS = Arrays.asList(new String[] { "Aperiodic", "PutDown", "PickUp", "Light", "Servo", "UpsideDown", "Tumble", "Shake", "Stop" });
	private static final List RINGER_RESTRICTED_CATCHERS;
	private static final String logTag = CatcherModeFilter.class.getSimpleName();

	static {
		// Copies the nine stoppable names and then adds Drop. As a result, Drop is filtered out of
		// events when the ringer check holds, but it is never stopped or started by a mode change.
		RINGER_RESTRICTED_CATCHERS = new ArrayList();
		Iterator iterator = STOPPABLE_CATCHERS.iterator();
		do {
			if (!iterator.hasNext())
				break;
			String name = (String) iterator.next();
			RINGER_RESTRICTED_CATCHERS.add(name);
		} while (true);
		RINGER_RESTRICTED_CATCHERS.add("Drop");
	}

	private ObnoViaFacade phoneState;
	private AudioManager audioManager;

	public CatcherModeFilter(final Context context) {
		this.phoneState = new ObnoViaFacade(context);
		this.audioManager = (AudioManager) context.getSystemService("audio");
	}

	public List getCatchersToStop(final List active) {
		List result = new ArrayList();
		// Keeps the order of the active list, and keeps duplicates if the list has any.
		for (Iterator iterator = active.iterator(); iterator.hasNext();) {
			String catcher = (String) iterator.next();
			if (STOPPABLE_CATCHERS.contains(catcher)) {
				result.add(catcher);
				Logger2.debug("MODE", "stopCatcher: " + catcher);
			}
		}

		return result;
	}

	public List getCatchersToStart(final List active, final List registered) {
		List result = new ArrayList();
		for (Iterator iterator = registered.iterator(); iterator.hasNext();) {
			String registeredEvent = (String) iterator.next();
			// Candidates come from the registered names. A name is kept only if it is not running
			// and is in the stoppable list.
			if (!active.contains(registeredEvent) && STOPPABLE_CATCHERS.contains(registeredEvent)) {
				result.add(registeredEvent);
				Logger2.debug("MODE", "startCatcher: " + registeredEvent);
			}
		}

		return result;
	}

	public boolean isRingerOn() {
		// 2 is AudioManager.RINGER_MODE_NORMAL, so this returns true for the silent and vibrate
		// modes.
		return audioManager.getRingerMode() != 2;
	}

	public boolean isInCallState() {
		if (!BuildCheck.isDisabled())
			return false;
		int pose = phoneState.getPose();
		// True only when getPose returns 5 or 261.
		if (pose != 5) {
			return pose == 261;
		} else {
			return true;
		}
	}

	public boolean isRestricted(final String name) {
		if (!BuildCheck.isDisabled())
			return false;
		// The ringer check runs first, and the call-state check runs only when the ringer check is
		// false.
		boolean result = isRestrictedByRinger(name) || isRestrictedByCallState(name);
		if (result) {
			Logger2.debug(logTag, "restrict: " + name);
		}
		return result;
	}

	public boolean isRestrictedByRinger(final String name) {
		if (!BuildCheck.isDisabled())
			return false;
		return RINGER_RESTRICTED_CATCHERS.contains(name) && isRingerOn();
	}

	public boolean isRestrictedByCallState(final String name) {
		if (!BuildCheck.isDisabled())
			return false;
		return CALL_RESTRICTED_CATCHERS.contains(name) && isInCallState();
	}

}
