/*
 * Shows the route_not_exist toast through the search thread's activity context; RouteSearchThread
 * posts it to the activity handler when a successful search returns no routes.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import android.widget.Toast;

import jp.co.welrirel.android.emopar.R;

class NoRouteToastRunnable implements Runnable {
    final RouteSearchThread thread;

    NoRouteToastRunnable(RouteSearchThread thread) {
        this.thread = thread;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.thread.activity.getBaseContext(), R.string.route_not_exist, Toast.LENGTH_SHORT).show();
    }
}
