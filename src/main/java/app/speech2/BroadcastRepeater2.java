/*
 * Keeps an enabled/active pair of flags driven by integer ids delivered to onIdText, and forwards
 * each id and text to one optional StateListener. Registration with the LorroDorManager happens
 * through register, setListener or startListening. Each of these passes a new Handler made on the
 * calling thread, so that thread needs a Looper.
 */
package app.speech2;

import app.device2.LorroDorManager;
import app.environment.listener.IdTextListener;
import app.environment.listener.NamedBundleListener;

import android.os.Bundle;
import android.os.Handler;

public class BroadcastRepeater2 implements IdTextListener, NamedBundleListener {
	private boolean enabled = true;
	private boolean active = false;
	private final LorroDorManager source;
	
	public BroadcastRepeater2(LorroDorManager lorroDorManager) {
		source = lorroDorManager;
	}
	
	private StateListener listener;
	
	/**
	 * Id 0 means enabled and idle, 1 means active and disabled, and any other id clears both
	 * flags. The flags change before the listener is told.
	 */
	private void notifyState(int state, String text) {
		switch (state) {
		case 0 :
			active = false;
			enabled = true;
			break;
		case 1 :
			active = true;
			enabled = false;
			break;
		default :
			active = false;
			enabled = false;
			break;
		}
		if (listener != null) {
			listener.onStateChanged(state, text);
		}
	}
	
	public void register() {
		source.registerKindListener(this, new Handler());
	}
	
	// implementation for IdTextListener
	@Override
	public void onIdText(int id, String text) {
		notifyState(id, text);
	}
	
	// implementation for NamedBundleListener
	@Override
	public void onNamedBundle(String actorId, Bundle param) {		
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setListener(StateListener listener) {
		this.listener = listener;
		// A null listener also unregisters this object from kind events.
		if (listener != null) {
			source.registerKindListener(this, new Handler());
		} else {
			source.unregisterKindListener(this);
		}		
	}

	public void startListening() {
		source.registerTypeListener("BroadcastRepeater", this, new Handler());
	}
	
	public interface StateListener {
		void onStateChanged(int state, String text);
	}

}
