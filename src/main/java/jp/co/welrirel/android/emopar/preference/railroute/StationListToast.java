/*
 * Shows a short toast, posted by SearchTask through the activity's handler, when the station
 * search result lacks its from or to candidate list.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

class StationListToast implements Runnable {
	final SearchTask task;

	StationListToast(SearchTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		Toast toast = Toast.makeText(task.activity.getBaseContext(), 2131887740, Toast.LENGTH_SHORT);
		toast.show();
	}
}
