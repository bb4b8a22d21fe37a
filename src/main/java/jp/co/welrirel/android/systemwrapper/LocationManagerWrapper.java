/*
 * Wraps the platform LocationManager so that provider checks and update requests obey two
 * system-property policies. On devices where hasSkyhookNetwork is true, the network provider goes
 * through the IEmopaSystemService binder instead of the platform. Those requests wrap the caller's
 * LocationListener in a service stub and keep the pair in skyhookListeners, so
 * removeLocationUpdates can find the stub and cancel it by the stub's hash code.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopa.systemservice.SkyhookLocationListenerWrapper;

public class LocationManagerWrapper {
    private final Context context;
    private final LocationManager locationManager;
    /**
     * Raw map from a caller's LocationListener to the stub registered for it; the stub's hashCode
     * is the id the service knows it by, so the entry must live as long as that registration.
     */
    private final Map skyhookListeners;

    public LocationManagerWrapper(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService("location");
        skyhookListeners = new HashMap();
    }

    /**
     * A failed read also counts as false, because SystemPropertyReader returns an empty string on
     * failure.
     */
    public static boolean hasSkyhookNetwork() {
        String skyhookNetworkCountProp = SystemPropertyReader.getString("ro.location.network_number");
        return skyhookNetworkCountProp != null && !skyhookNetworkCountProp.isEmpty();
    }

    public boolean isProviderEnabled(String provider) {
        // Either policy property set to exactly 1 disables every provider, gps included; any other
        // value, or the default 0 when unset, lets the check go on.
        if (SystemPropertyReader.getInt(context, "sys.secpolicy.location.disabled", 0) != 1 && SystemPropertyReader.getInt(context, "sys.secpolicy.browser.disabled", 0) != 1) {
            if ("network".equals(provider) && hasSkyhookNetwork()) {
                int locationMode = LocationSettings.getLocationMode(context);
                DebugLog.logDebug("LocationManagerWrapper", "isProviderEnabled(" + provider + ") skyhook setting " + locationMode);
                // Modes 2 and 3 are the platform's battery-saving and high-accuracy modes, which
                // both use network location; mode 1, for example, gives false here.
                if (locationMode == 2 || locationMode == 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return locationManager.isProviderEnabled(provider);
            }
        } else {
            DebugLog.logDebug("LocationManagerWrapper", "isProviderEnabled(" + provider + ") false by secpolicy");
            return false;
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        // Platform updates are removed first in every case; this covers listeners that were
        // registered directly with the platform.
        locationManager.removeUpdates(listener);
        SkyhookLocationListenerWrapper skyhookListener = (SkyhookLocationListenerWrapper) skyhookListeners.get(listener);
        // The map entry is dropped only when the service can be reached; a RemoteException from
        // the removal is ignored and the entry is still dropped.
        if (skyhookListener != null && SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService srv = SystemServiceManager.getService();
            if (srv != null) {
                int hash = skyhookListener.hashCode();
                DebugLog.logDebug("LocationManagerWrapper", "removeSkyhookUpdates(" + hash + ")");
                try {
                    srv.removeSkyhookUpdates(hash);
                } catch (RemoteException e) {
                }
                skyhookListeners.remove(listener);
            }
        }
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        // A disabled or policy-blocked provider is ignored silently: the listener gets no updates
        // and nothing is recorded.
        if (!isProviderEnabled(provider)) {
            return;
        }
        // No platform fallback on this path: if the library or the service is unavailable, nothing
        // is registered.
        if ("network".equals(provider) && hasSkyhookNetwork()) {
            if (SystemServiceManager.checkLibraryAvailable(context)) {
                IEmopaSystemService srv = SystemServiceManager.getService();
                if (srv != null) {
                    SkyhookLocationListenerWrapper skyhookListener = (SkyhookLocationListenerWrapper) skyhookListeners.get(listener);
                    int hash;
                    // Any earlier stub for this listener is cancelled and forgotten first, so each
                    // caller listener has at most one live stub.
                    if (skyhookListener != null) {
                        hash = skyhookListener.hashCode();
                        DebugLog.logDebug("LocationManagerWrapper", "removeSkyhookUpdates(" + hash + ")");
                        try {
                            srv.removeSkyhookUpdates(hash);
                        } catch (RemoteException e) {
                        }
                        skyhookListeners.remove(listener);
                    }
                    // Only location changes are relayed to the caller's listener.
                    SkyhookLocationListenerWrapper.SkyhookLocationListenerStub skyhookStub = new SkyhookLocationListenerWrapper.SkyhookLocationListenerStub() {
                        @Override
                        public void onLocationChanged(Location location) {
                            DebugLog.logDebug("LocationManagerWrapper", "skyhook onLocationChanged(" + location + ")");
                            listener.onLocationChanged(location);
                        }
                    };
                    hash = skyhookStub.hashCode();
                    DebugLog.logDebug("LocationManagerWrapper", "requestSkyhookLocationUpdates(" + hash + ")");
                    try {
                        // minTime is cast to int, keeping its low 32 bits, and minDistance is not
                        // passed on; the stub's hash doubles as its registration id.
                        srv.requestSkyhookLocationUpdates((int) minTime, 0, skyhookStub, hash);
                        // Stored only after the request returns, so a RemoteException leaves the
                        // listener neither registered nor mapped.
                        skyhookListeners.put(listener, skyhookStub);
                    } catch (RemoteException e) {
                    }
                }
            }
        } else {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }
}
