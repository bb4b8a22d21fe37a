/*
 * Shows a short error toast on the search activity's context; SearchTask posts it when the route
 * search succeeds but returns no routes.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

import jp.co.welrirel.android.emopar.R;

class RouteListToast implements Runnable {
	final SearchTask task;

	RouteListToast(SearchTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		Toast toast = Toast.makeText(task.activity.getBaseContext(), R.string.settings_error_analyze, Toast.LENGTH_SHORT);
		toast.show();
	}
}
