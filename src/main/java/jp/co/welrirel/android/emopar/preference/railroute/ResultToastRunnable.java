/*
 * Reports a failed route search as a short toast. RouteSearchThread posts it with the status
 * string; "200" selects route_error_point and any other value selects route_not_exist.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

import jp.co.welrirel.android.emopar.R;

class ResultToastRunnable implements Runnable {
    final String status;
    final RouteSearchThread thread;

    ResultToastRunnable(RouteSearchThread thread, String status) {
        this.thread = thread;
        this.status = status;
    }

    @Override // java.lang.Runnable
    public void run() {
        int message;
        if ("200".equals(this.status)) {
            message = R.string.route_error_point;
        } else {
            message = R.string.route_not_exist;
        }
        Toast.makeText(this.thread.activity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }
}
