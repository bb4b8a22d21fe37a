/*
 * Registers GPS and network test providers with LocationManager and pushes the same point to both.
 * enable has to run before setMockLocation, and the enabled flag makes enable and disable each act
 * once per switch.
 */
package app.debug;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * 測位テスト用の擬似位置プロバイダ. GPS とネットワークのテストプロバイダを登録し、指定した位置を通知させる.
 */
public class MockLocationProvider {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager manager;
    private boolean enabled;

    public MockLocationProvider(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void enable() {
        // Repeated calls return here, so each provider is added only once per enable and disable
        // cycle.
        if (enabled) {
            return;
        }
        for (String provider : PROVIDERS) {
            manager.addTestProvider(provider, true, false, true, false, false, false, false,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            manager.setTestProviderEnabled(provider, true);
        }
        enabled = true;
    }

    public void setMockLocation(double latitude, double longitude) {
        for (String provider : PROVIDERS) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            // Accuracy, wall time and elapsed realtime are all set because LocationManager refuses
            // an incomplete test location.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            manager.setTestProviderLocation(provider, location);
        }
    }

    public void disable() {
        // Without an earlier enable nothing is removed, so this object only removes providers it
        // has added itself.
        if (!enabled) {
            return;
        }
        for (String provider : PROVIDERS) {
            manager.removeTestProvider(provider);
        }
        enabled = false;
    }
}
