/*
 * Shows a short error toast on the search activity's context; SearchTask posts it through the
 * activity's handler when the found routes cannot be turned into JSON.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

import jp.co.welrirel.android.emopar.R;

class RouteJsonToast implements Runnable {
	final SearchTask task;

	RouteJsonToast(SearchTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		Toast toast = Toast.makeText(task.activity.getBaseContext(), R.string.settings_error_analyze, Toast.LENGTH_SHORT);
		toast.show();
	}
}
