package jp.co.welrirel.android.emopar.preference;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.LocationDb;

import jp.co.welrirel.android.emopar.R;

/**
 * The place page without a map (NFP edition, HomeFragment): the place is the one handed in
 * ("FragmentLocation") or else the device's last recorded position, shown as coordinates. It has
 * no default pin, so any place counts as chosen.
 */
public class HomeLocationFragment extends LocationPreferenceBase {
    private Location location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        location = args != null ? (Location) args.getParcelable("FragmentLocation") : null;
        if (location == null) {
            location = getLastKnownLocation();
        }
        TextView text = new TextView(requireContext());
        int padding = getResources().getDimensionPixelSize(R.dimen.home_location_padding);
        text.setPadding(padding, padding, padding, padding);
        text.setText(location == null ? getString(R.string.home_location_unknown)
                : getString(R.string.home_location_current, location.getLatitude(), location.getLongitude()));
        return text;
    }

    @Override
    Location getCurrentLocation() {
        return location;
    }

    @Override
    Location getLastKnownLocation() {
        return LocationDb.getLastLocation(requireContext());
    }

    @Override
    boolean isBetterLocation(Location location) {
        return false;
    }
}
