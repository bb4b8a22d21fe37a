/*
 * Keeps one network usage value and its save time in SharedDataStore, and returns the value only
 * while that time is within the last 12 hours.
 */
package network.usage;

import app.db.SharedDataStore;

import app.device2.Logger2;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public abstract class NetworkUsageUtil {

	private static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(12);

	public static long restoreUsage(Context context) {
		long now = System.currentTimeMillis();
		long timestamp = SharedDataStore.getLong(context, "lastNetworkUsageTimestamp", 0L);
		// Example: a value saved 11 hours ago is returned. One saved 13 hours ago, or never saved
		// (timestamp 0), clears both keys and returns -1. Timestamps must be epoch milliseconds.
		if (timestamp < (now - MAX_AGE_MILLIS)) {
			Logger2.debug("NetworkUsageUtil", "restore timestamp:" + timestamp + " usage: cleared");
			clearUsage(context);
			return -1;
		}
		else {
			// A fresh timestamp with no stored usage still yields -1.
			long usage = SharedDataStore.getLong(context, "lastNetworkUsage", -1L);
			Logger2.debug("NetworkUsageUtil", "restore timestamp:" + timestamp + " usage:" + usage);
			return usage;
		}
	}

	public static void saveUsage(Context context, long usage, long timestamp) {
		Logger2.debug("NetworkUsageUtil", "save timestamp:" + timestamp + " usage:" + usage);
		SharedDataStore.putLong(context, "lastNetworkUsage", usage);
		SharedDataStore.putLong(context, "lastNetworkUsageTimestamp", timestamp);
	}
	public static void clearUsage(Context context) {
		SharedDataStore.removeKey(context, "lastNetworkUsage");
		SharedDataStore.removeKey(context, "lastNetworkUsageTimestamp");
	}

}
