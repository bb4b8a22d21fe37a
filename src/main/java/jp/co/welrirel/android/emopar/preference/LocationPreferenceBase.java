package jp.co.welrirel.android.emopar.preference;

import android.location.Location;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.util.app.MobileStepper;

/**
 * A page that picks a place for the home and work settings (HomeFragment,
 * StartupHomeFragmentActivity): the chosen place, the device's last known position, and whether
 * a place is still the page's default one (not chosen by the user). The hosts pass focus changes
 * on; a page reacts to them only if it needs to.
 */
public abstract class LocationPreferenceBase extends Fragment implements MobileStepper.FocusListener {

    abstract Location getCurrentLocation();

    abstract Location getLastKnownLocation();

    abstract boolean isBetterLocation(Location location);

    @Override
    public void onFocusEnter() {
    }

    @Override
    public void onFocusExit() {
    }
}
