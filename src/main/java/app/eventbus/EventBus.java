/*
 * Keeps, per event name, a queue of listeners that trigger calls in registration order with the
 * given arguments. register creates a name's queue on first use. unregister removes one entry that
 * matches either the listener itself or a one-shot wrapper around it, so a listener added with
 * registerOnce can be removed by passing the original. One-shot wrappers remove themselves on
 * their first call.
 */
package app.eventbus;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EventBus {
	public interface Listener {
		public void call(Object... event);
	}

	// Wraps a listener so that it unregisters itself before its first call.
	private class OnceListener implements Listener {
		public final String eventName;
		public final Listener callback;
		private final AtomicBoolean fired = new AtomicBoolean(false);

		public OnceListener(String eventName, Listener callback) {
			this.eventName = eventName;
			this.callback = callback;
		}

		@Override
		public void call(Object... event) {
			// compareAndSet lets only the first call through, even when triggers run concurrently.
			if (!fired.compareAndSet(false, true)) {
				return;
			}
			unregister(eventName, this);
			callback.call(event);
		}
	}

	/**
	 * Raw map from event name to a ConcurrentLinkedQueue of Listener; a queue stays in the map
	 * after its last listener is removed, until removeEvent or clearAll.
	 */
	private ConcurrentMap listeners = new ConcurrentHashMap();

	// True if b is a or a one-shot wrapper around a.
	private static boolean sameListener(Listener a, Listener b) {
		if (a.equals(b)) {
			return true;
		}
		if (b instanceof OnceListener) {
			if (a.equals(((OnceListener) b).callback)) {
				return true;
			}
		}
		return false;
	}

	public EventBus trigger(String eventName, Object... args) {
		ConcurrentLinkedQueue list = (ConcurrentLinkedQueue) listeners.get(eventName);
		if (list != null) {
			// The queue's weakly consistent iterator tolerates listeners unregistering themselves
			// during this loop.
			for (Listener i : (ConcurrentLinkedQueue<Listener>) list) {
				i.call(args);
			}
		}
		return this;
	}

	public EventBus clearAll() {
		listeners.clear();
		return this;
	}

	public EventBus removeEvent(String eventName) {
		listeners.remove(eventName);
		return this;
	}

	// Removes only the first matching listener.
	public EventBus unregister(String eventName, Listener listener) {
		ConcurrentLinkedQueue list = (ConcurrentLinkedQueue) listeners.get(eventName);
		if (list != null) {
			for (Iterator<Listener> i = list.iterator(); i.hasNext(); ) {
				Listener j = i.next();
				if (sameListener(listener, j)) {
					i.remove();
					break;
				}
			}
		}
		return this;
	}

	public EventBus register(String eventName, Listener listener) {
		ConcurrentLinkedQueue list = (ConcurrentLinkedQueue) listeners.get(eventName);
		if (list == null) {
			list = new ConcurrentLinkedQueue();
			// When another thread stored a queue first, putIfAbsent returns that queue and the
			// listener joins it, so no registration is lost.
			ConcurrentLinkedQueue tmp = (ConcurrentLinkedQueue) listeners.putIfAbsent(eventName, list);
			if (tmp != null) {
				list = tmp;
			}
		}
		list.add(listener);
		return this;
	}

	public EventBus registerOnce(String eventName, Listener listener) {
		register(eventName, new OnceListener(eventName, listener));
		return this;
	}
}
