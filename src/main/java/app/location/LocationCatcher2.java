/*
 * Location trigger driven by triple events rather than location fixes: onLocationChanged ignores
 * every fix, and onTriple requests an update under the condition in its comment. On start the
 * store is handed this listener and a Handler, and on stop it is told to stop this trigger's
 * catchers.
 */
package app.location;

import app.db.HomesDao;

import app.environment.listener.TripleListener;

import app.device2.CatcherManager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

public class LocationCatcher2 extends LocationTrigger implements TripleListener {
    public LocationCatcher2(Context context, LocationTrigger.TriggerCallback triggerCallback, CatcherManager catcherManager, int i) {
        super(context, triggerCallback, catcherManager, i);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStart() {
        // The no-argument Handler binds to the calling thread's Looper, so onStart must run on a
        // thread that has one.
        getStore().unregisterAll(this, new Handler());
    }

    @Override
    public void onStop() {
        getStore().stopAllCatchers(this);
    }

    @Override
    public void onTriple(int first, int second, long value) {
        // Only first == 1 asks for an update, and only while not near home.
        if (first == 1 && !HomesDao.isNearHomeWithFlag(getContext())) {
            requestUpdate(1);
        }
    }
}
