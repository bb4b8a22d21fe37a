/*
 * Lets the user pick a single point on a Google map, which the preference base class reads back as
 * a Location. onCreateView wires the search field, the search button and the refresh button.
 * showMapFragment embeds a SupportMapFragment whose async callback onMapReady stores the map,
 * drops the initial marker and registers tap and my-location handlers. Search, tap, the
 * my-location button and setLocation all place points through placeMarker, which keeps at most one
 * marker, and getCurrentLocation reads that marker back. Marker and camera calls do nothing until
 * onMapReady has set map, so a point requested earlier only takes effect through fragmentLocation.
 */
package jp.co.welrirel.android.emopar.preference;

import app.util.DebugLog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartupHomeMapFragment extends LocationPreferenceBase implements OnMapReadyCallback {

    private EditText addressField;
    /**
     * Initial point from the "FragmentLocation" argument or from setLocation; onMapReady centres
     * on it, or on a fixed default point when it is null.
     */
    private Location fragmentLocation;
    private String fragmentType;
    /**
     * The only marker on the map; placeMarker replaces it rather than adding another.
     */
    private Marker marker = null;
    private GoogleMap map = null;
    /**
     * Set only when the my-location button is pressed, and null until then.
     */
    private Location myLocation = null;
    /**
     * From the "FragmentPermissionGranted" argument; onMapReady turns on the map's my-location
     * layer only when this is true.
     */
    private boolean permissionGranted;

    // Accepts "(lat,lng)" directly, otherwise falls back to the geocoder.
    private Address parseAddress(String search) {
        // The greedy first group takes everything up to the last comma, so "(35.1,139.2)" yields
        // 35.1 and 139.2. "(1,2,3)" gives "1,2", which fails to parse and falls back to the
        // geocoder. Double.parseDouble ignores surrounding spaces, so "(35.1, 139.2)" also works.
        Pattern p = Pattern.compile("\\((.+),(.+)\\)");
        Matcher m = p.matcher(search);
        if (m.find() && m.groupCount() >= 2) {
            try {
                double lat = Double.parseDouble(m.group(1));
                double lng = Double.parseDouble(m.group(2));
                Address tAddress = new Address(Locale.getDefault());
                tAddress.setLatitude(lat);
                tAddress.setLongitude(lng);
                return tAddress;
            } catch (NumberFormatException ignored) {
            }
        }
        // Only the first geocoder match is used; an IOException or no match returns null, and
        // onSearchClicked reports that with an alert.
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(search, 1);
            if (!addresses.isEmpty()) {
                return addresses.get(0);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private void showMapFragment(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without an active, connected network the map is not built and the offline view is shown
        // instead.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (view != null) {
                // The same view becomes visible at the end when there is no connection.
                view.findViewById(2131362453).setVisibility(View.GONE);
            }
            FragmentManager fragmentManager = getChildFragmentManager();
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            // Each call swaps a fresh SupportMapFragment into the child container; map is only
            // replaced when that fragment's onMapReady fires.
            fragmentManager.beginTransaction().replace(2131362611, mapFragment).commit();
            int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            // A non-zero result (anything but SUCCESS) shows the Play services error dialog and
            // never requests the map, so map keeps its previous value.
            if (isGooglePlayServicesAvailable != 0) {
                GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, activity, 10).show();
                return;
            } else {
                mapFragment.getMapAsync(this);
                return;
            }
        }
        if (view != null) {
            view.findViewById(2131362453).setVisibility(View.VISIBLE);
        }
    }

    private void onSearchClicked(View view) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            // Checked before hiding the keyboard and geocoding, because the geocoder lookup needs
            // the network.
            Toast.makeText(getActivity(), 2131887381, Toast.LENGTH_SHORT).show();
            return;
        }
        ((InputMethodManager)  getActivity().getSystemService("input_method")).hideSoftInputFromWindow(this.addressField.getWindowToken(), 0);
        Address parseAddress = parseAddress(this.addressField.getText().toString());
        if (parseAddress == null) {
            // The not-found message is formatted with fragmentType from the arguments.
            showAlert(getResources().getString(2131886679), getResources().getString(2131886809, fragmentType));
            return;
        }
        placeMarker(parseAddress.getLatitude(), parseAddress.getLongitude());
        moveCameraTo(parseAddress.getLatitude(), parseAddress.getLongitude(), 17, true);
    }

    private boolean handleSearchAction(ImageView imageView, TextView textView, int i, KeyEvent keyEvent) {
        // Only IME action 6 (IME_ACTION_DONE) with non-empty text starts a search, by clicking the
        // search icon so both paths share onSearchClicked. Other actions return false and keep the
        // editor's default handling.
        if (i != 6 || TextUtils.isEmpty(addressField.getText().toString())) {
            return false;
        }
        imageView.callOnClick();
        return true;
    }

    private void refreshMap(View view) {
        showMapFragment(getView());
    }

    private void onMapTapped(LatLng latLng) {
        placeMarker(latLng.latitude, latLng.longitude);
        moveCameraTo(latLng.latitude, latLng.longitude, 17, true);
    }

    private boolean onMyLocationButtonClicked() {
        // getMyLocation reads the my-location layer's current fix; when it is null no marker is
        // placed.
        myLocation = map.getMyLocation();
        DebugLog.debugLog("StartupHomeMapFragment", "getMyLocation:" + myLocation);
        Location location = this.myLocation;
        if (location != null) {
            placeMarker(location.getLatitude(), myLocation.getLongitude());
            // Returning false in either case lets the map run its default behaviour of moving the
            // camera to the user's position.
            return false;
        }
        return false;
    }

    private void moveCameraTo(double latitude, double longitude, int zoom, boolean slow) {
        if (map == null) {
            return;
        }
        // Starting from the current camera keeps its tilt and bearing; only zoom and target are
        // replaced.
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
        builder.zoom(zoom);
        builder.target(new LatLng(latitude, longitude));
        CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(builder.build());
        // slow animates the camera, which search and tap use; initial positioning and setLocation
        // jump directly.
        if (slow) {
            map.animateCamera(newCameraPosition);
            
        } else {
            map.moveCamera(newCameraPosition);
        }
    }

    private void applyElevation(View view) {
        Context context = view.getContext();
        Resources resources = context.getResources();
        // The same dimension serves both as the elevation and as the outline's margin.
        final float dimension = resources.getDimension(2131166121);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                // The outline extends upward by the view's top in window coordinates plus the
                // elevation, and sideways by the elevation. For a view at global top 100 with
                // elevation 8, right edge 1080 and height 200, the rect is (-8, -108, 1088, 204).
                view.getGlobalVisibleRect(rect);
                int i = rect.top;
                int right = view.getRight();
                int height = view.getHeight();
                int i2 = (int) dimension;
                outline.setRect(0 - i2, 0 - i - i2, right + i2, height + 4);
            }
        });
        view.setElevation(dimension);
    }

    private void showAlert(String str, String str2) {
        FragmentManager supportFragmentManager = getChildFragmentManager();
        // An existing dialog under this tag suppresses a second one, so repeated failed searches
        // do not stack alerts.
        if (supportFragmentManager.findFragmentByTag("alertDialogTag") != null) {
            return;
        }
        HomeFragment.AlertMessageDialog newInstance = HomeFragment.AlertMessageDialog.newInstance(str, str2);
        newInstance.show(supportFragmentManager, "alertDialogTag");
    }

    /**
     * getArguments must be non-null. The three values are read before the map is requested, so
     * they are in place when the async onMapReady reads them.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Bundle arguments = getArguments();
        fragmentLocation = (Location) arguments.getParcelable("FragmentLocation");
        fragmentType = arguments.getString("FragmentType");
        permissionGranted = arguments.getBoolean("FragmentPermissionGranted");
        View inflate = layoutInflater.inflate(2131558808, viewGroup, false);
        showMapFragment(inflate);
        addressField = (EditText) inflate.findViewById(2131362424);
        ImageView imageView = (ImageView) inflate.findViewById(2131361933);
        imageView.setOnClickListener(view -> onSearchClicked(view));
        addressField.setOnEditorActionListener((textView, i, keyEvent) -> handleSearchAction(imageView, textView, i, keyEvent));
        // The refresh button reruns showMapFragment, rebuilding the map; this is how the offline
        // view is cleared once a network is available.
        inflate.findViewById(2131361940).setOnClickListener(view2 -> refreshMap(view2));
        applyElevation(inflate.findViewById(2131362613));
        return inflate;
    }

    @Override
    public void onDestroyView() {
        // Markers are cleared from the map before the view is torn down.
        GoogleMap googleMap = this.map;
        if (googleMap != null) {
            googleMap.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Map type 1 is the normal road map; indoor maps are turned off.
        googleMap.setMapType(1);
        map.setIndoorEnabled(false);
        if (permissionGranted) {
            map.setMyLocationEnabled(true);
        }
        Location location = this.fragmentLocation;
        if (location != null) {
            placeMarker(location.getLatitude(), fragmentLocation.getLongitude());
            moveCameraTo(fragmentLocation.getLatitude(), fragmentLocation.getLongitude(), 17, false);
        } else {
            // With no initial location, the marker and camera use a fixed default point, the same
            // one isBetterLocation measures against.
            placeMarker(35.675894, 139.744866);
            moveCameraTo(35.675894, 139.744866, 17, false);
        }
        // Taps and the my-location button both move the single marker.
        map.setOnMapClickListener(latLng -> onMapTapped(latLng));
        map.setOnMyLocationButtonClickListener(() -> onMyLocationButtonClicked());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // An IllegalStateException thrown by the superclass while saving state is swallowed, so it
        // does not propagate.
        try {
            super.onSaveInstanceState(bundle);
        } catch (IllegalStateException unused) {
        }
    }

    public void placeMarker(double latitude, double longitude) {
        if (map == null) {
            return;
        }
        Marker marker = this.marker;
        // Removing the previous marker first keeps at most one marker on the map.
        if (marker != null) {
            marker.remove();
            this.marker = null;
        }
        LatLng latLng = new LatLng(latitude, longitude);
        BitmapDescriptor fromResource = BitmapDescriptorFactory.fromResource(2131231722);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        // The snippet shows the coordinates in LatLng's text form.
        markerOptions.snippet(latLng.toString());
        markerOptions.icon(fromResource);
        this.marker = map.addMarker(markerOptions);
    }

    @Override
    Location getCurrentLocation() {
        // Returns null until a marker exists, which needs the map to be ready; the returned
        // Location carries the provider label "user".
        Marker marker = this.marker;
        if (marker != null) {
            LatLng position = marker.getPosition();
            if (position != null) {
                Location location = new Location("user");
                location.setLatitude(position.latitude);
                location.setLongitude(position.longitude);
                return location;
            }
        }
        return null;
    }

    @Override
    Location getLastKnownLocation() {
        // Only the fix last taken by the my-location button, never a fresh one.
        return myLocation;
    }

    // True when the location lies within 10 m of the default map position.
    @Override
    boolean isBetterLocation(Location location) {
        Location location2 = new Location("");
        location2.setLatitude(35.67589400);
        location2.setLongitude(139.74486600);
        // distanceTo measures in metres, so a point 0.0001 degrees of latitude away (about 11 m)
        // already gives false.
        return location2.distanceTo(location) < 10.0f;
    }

    void enableMyLocation() {
        GoogleMap googleMap = this.map;
        // Does nothing before onMapReady; the check avoids re-enabling a layer that is already
        // active.
        if (googleMap != null && !googleMap.isMyLocationEnabled()) {
            map.setMyLocationEnabled(true);
        }
    }

    void setLocation(Location location) {
        fragmentLocation = location;
        // A null location only clears fragmentLocation. Before the map is ready the marker and
        // camera calls do nothing, but onMapReady later uses the stored value.
        if (fragmentLocation != null) {
            placeMarker(location.getLatitude(), fragmentLocation.getLongitude());
            moveCameraTo(fragmentLocation.getLatitude(), fragmentLocation.getLongitude(), 17, false);
        }
    }
}
