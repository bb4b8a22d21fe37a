/*
 * Extends LocationTrigger but acts on named bundles instead of locations: onLocationChanged does
 * nothing. onNamedBundle passes a bundle's TriggerType and VehicleType to trigger when its
 * BundleType is 1. onStart and onStop both work through the CatcherManager returned by getStore.
 */
package app.vehicle;

import app.environment.listener.NamedBundleListener;

import app.device2.CatcherManager;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

public class VehicleEventReceiver extends LocationTrigger implements NamedBundleListener {
    public VehicleEventReceiver(Context context, LocationTrigger.TriggerCallback callback, CatcherManager catcherManager, int id) {
        super(context, callback, catcherManager, id);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStart() {
        CatcherManager catcherManager = getStore();
        // new Handler() binds to the calling thread's Looper, so onStart must run on a thread that
        // has one.
        catcherManager.unregisterCatcherPersistent("Vehicle", this, new Handler());
    }

    @Override
    public void onStop() {
        CatcherManager catcherManager = getStore();
        catcherManager.stopAllCatchers(this);
    }

    @Override
    public void onNamedBundle(String name, Bundle bundle) {
        // Bundles with any other BundleType are ignored. A missing key reads as 0 and is ignored
        // too.
        if(bundle.getInt("BundleType") == 1) {
            trigger(bundle.getInt("TriggerType"), bundle.getString("VehicleType"));
        }
    }
}
