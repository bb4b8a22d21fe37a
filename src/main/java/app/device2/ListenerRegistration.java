/*
 * Bundles a registration type, a list of catcher entries, a listener and its Handler into one
 * value. All four fields are final and set only by the constructor, and the entries list is kept
 * as passed, not copied.
 */
package app.device2;

import android.os.Handler;

import app.environment.listener.EnvListener;

import java.util.List;

class ListenerRegistration {

	private final Handler handler;
	private final int type;
	private final EnvListener listener;
	private final List entries;

	public ListenerRegistration(final int type, final List catchers, final EnvListener listener, final Handler handler) {
		this.type = type;
		this.entries = catchers;
		this.listener = listener;
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	public int getType() {
		return type;
	}

	public EnvListener getListener() {
		return listener;
	}

	public List getEntries() {
		return entries;
	}

}
