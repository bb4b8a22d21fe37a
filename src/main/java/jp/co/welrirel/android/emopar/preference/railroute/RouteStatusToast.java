/*
 * Shows a short toast after a failed route search, with a text that depends on the status code the
 * task received.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

import jp.co.welrirel.android.emopar.R;

class RouteStatusToast implements Runnable {
	final SearchTask task;
	final String httpCode;

	RouteStatusToast(SearchTask task, String httpCode) {
		super();
		this.task = task;
		this.httpCode = httpCode;
	}

	@Override
	public void run() {
		// A code of "200" picks settings_error_oparating_api, and any other code picks
		// settings_error_analyze.
		Toast toast = Toast.makeText(task.activity.getBaseContext(), "200".equals(httpCode) ? R.string.settings_error_oparating_api : R.string.settings_error_analyze, Toast.LENGTH_SHORT);
		toast.show();
	}
}
