/*
 * Lets the user pick a place on a Google map by tapping it, by using the my-location button, or by
 * searching an address or "(lat,lng)" text. A single marker is kept, and its position is the
 * selected location. HomeFragment supplies the seed location, display name, kind and permission
 * flag as arguments, and later reads getCurrentLocation and isBetterLocation. The map is created
 * only with a connected network and available Play services. Until onMapReady delivers it, map
 * stays null and the marker and camera methods do nothing.
 */
package jp.co.welrirel.android.emopar.preference;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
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

import jp.co.welrirel.android.emopar.R;

/**
 * 自宅の位置選択画面.
 */
public class HomeMapFragment extends LocationPreferenceBase implements OnMapReadyCallback {
    // 保持情報
    private Location initialLocation;
    /**
     * Set only by the my-location button and returned by getLastKnownLocation.
     */
    private Location lastLocation; // マップ上の現在地マーカーからの情報を保持
    private String fragmentType;
    /**
     * Decides in onMapReady whether the my-location layer is turned on.
     */
    private boolean locationPermissionGranted;

    // 地図
    private Marker marker = null;
    /**
     * Null until onMapReady; every map helper checks this first.
     */
    private GoogleMap map = null;

    private EditText searchField;

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Arguments must be present; HomeFragment always sets them when it creates this child.
        initialLocation = args.getParcelable("FragmentLocation");
        fragmentType = args.getString("FragmentType");
        locationPermissionGranted = args.getBoolean("FragmentPermissionGranted");
        final View view = inflater.inflate(R.layout.home_map, container, false);
        // Receives the inflated view because getView is still null at this point and setupMap
        // toggles the offline message on it.
        setupMap(view);
        ((TextView) view.findViewById(R.id.home_map_text_title)).setText(
                getTitleResId(args.getInt("FragmentKind")));
        searchField = (EditText) view.findViewById(R.id.home_map_txt_loc);
        // 検索ボタンのリスナ
        ImageView search = (ImageView) view.findViewById(R.id.home_map_btn_search);
        search.setOnClickListener(this::onSearchClick);
        // キーボードオープン後の検索ボタンのリスナ
        searchField.setOnEditorActionListener((v, actionId, event)
                -> onSearchEditorAction(search, v, actionId, event));
        // 地図設定ボタンのリスナ
        view.findViewById(R.id.home_map_btn_find_me).setOnClickListener(this::onMapButtonClick);

        // 位置情報のシャドウ
        applyShadow(view.findViewById(R.id.home_map_prefix_pane));
        return view;
    }

    /**
     * Kinds other than 2 and 3 get the home title.
     */
    private int getTitleResId(int kind) {
        if (kind == 2) {
            return R.string.txt_work_name;
        } else if (kind == 3) {
            return R.string.txt_default_name;
        } else {
            return R.string.txt_home_name;
        }
    }

    @SuppressWarnings("deprecation")
    private Address geocodeAddress(String address) {
        // 厳密なフォーマットの文字列の場合は緯度経度へ変換
        Pattern pattern = Pattern.compile("\\((.+),(.+)\\)");
        Matcher matcher = pattern.matcher(address);
        // Text containing "(a,b)" is parsed directly: "(35.6,139.7)" gives latitude 35.6 and
        // longitude 139.7. The groups are greedy, so "(1,2,3)" yields "1,2" and "3"; the first
        // fails to parse, and the text goes to the Geocoder instead.
        if (matcher.find() && matcher.groupCount() >= 2) {
            try {
                double latitude = Double.parseDouble(matcher.group(1));
                double longitude = Double.parseDouble(matcher.group(2));
                Address addr = new Address(Locale.getDefault());
                addr.setLatitude(latitude);
                addr.setLongitude(longitude);
                return addr;
            } catch (NumberFormatException ignored) {}
        }

        // 文字列の検索
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            // Only the first match is used; no match or an IOException gives null, which the
            // caller shows as an invalid-address alert.
            List<Address> addresses = geocoder.getFromLocationName(address,1);
            if (!addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException ignored) {}

        return null;
    }

    @SuppressWarnings("deprecation")
    private void setupMap(View view) {
        android.app.Activity activity = getActivity();
        // Without an activity nothing is set up.
        if (activity == null) return;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Offline, only the error message is shown and no map is created; the find-me button calls
        // this again to retry.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if( view != null ){
                view.findViewById(R.id.home_map_errmsg).setVisibility(View.GONE);
            }
            FragmentManager childFragmentManager = getChildFragmentManager();
            // Each call replaces any earlier map fragment, so a retry runs onMapReady again and
            // moves the marker back to the seed location or the default point.
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.home_map_map, supportMapFragment)
                    .commit();
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            // Play services are checked after the map fragment is committed; on failure an error
            // dialog is shown and the map is never requested.
            if (errorCode != ConnectionResult.SUCCESS) {
                // エラー時にダイアログを生成 10のところは、requestCode 任意でよい
                Dialog df = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 10);
                df.show();
                return;
            }
            supportMapFragment.getMapAsync(this);
        } else {
            if( view != null ){
                view.findViewById(R.id.home_map_errmsg).setVisibility(View.VISIBLE);
            }
        }
    }

    private void onSearchClick(View v) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Searching needs a network; otherwise a short toast is shown and nothing changes.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Toast.makeText(getActivity(), R.string.map_error_net, Toast.LENGTH_SHORT).show();
            return;
        }
        // 入力フォームのフォーカスを外す
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the result is shown.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(),0);
        // フォームから住所・緯度経度を文字列で取得し、住所データとして取得
        Address address = geocodeAddress(searchField.getText().toString());
        // The failure message includes the place kind's display name.
        if (address == null) {
            showAlert(getResources().getString(R.string.home_error_msg_title),
                    getResources().getString(R.string.txt_invalid_address, fragmentType));
        } else {
            placeMarker(address.getLatitude(), address.getLongitude());
            // Centers on the result at zoom 17 with animation, the same as a map tap.
            moveMapTo(address.getLatitude(), address.getLongitude(), 17, true);
        }
    }

    private boolean onSearchEditorAction(ImageView searchImageView, TextView v, int actionId, KeyEvent event) {
        // Only the Done action with non-empty text triggers a search, by clicking the search
        // button; any other action returns false so the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE &&
                !TextUtils.isEmpty(searchField.getText().toString()) ) {
            searchImageView.callOnClick();
            return true;
        }
        return false;
    }

    private void onMapButtonClick(View v) {
        // Rebuilds the map with the current view, which also retries after going offline.
        setupMap(getView());
    }

    @SuppressWarnings("deprecation")
    private void applyShadow(View view) {
        Context context = view.getContext();
        // 「影の設定」をするための値を取得
        float elevation = context.getResources().getDimension(R.dimen.shadow_elevation);
        // The outline extends by the elevation to the left, right and top, reaches up past the
        // view's top in the window, and ends 4 px below the bottom. For elevation 8, window top
        // 100, right 720 and height 120 it becomes (-8, -108, 728, 124).
        view.setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                Rect windowRect = new Rect();
                view.getGlobalVisibleRect(windowRect);
                int windowTop = windowRect.top;
                int viewWidth = view.getRight();
                int viewHeight = view.getHeight();
                int overlap = (int) elevation;
                int left = 0 - overlap;
                int top = 0 - windowTop - overlap;
                int right = viewWidth + overlap;
                int bottom = viewHeight + 4;
                outline.setRect(left, top, right, bottom);
            }
        });
        view.setElevation(elevation);
    }

    private void showAlert(String title, String message) {
        FragmentManager manager = getChildFragmentManager();
        // Stops a second alert from stacking on one already shown.
        if (manager.findFragmentByTag("alertDialogTag") != null) {
            return;
        }
        HomeFragment.AlertMessageDialog.newInstance(title, message).show(manager, "alertDialogTag");
    }

    /**
     * A tap moves the single marker there and centers on it.
     */
    private void onMapClick(LatLng latLng) {
        placeMarker(latLng.latitude, latLng.longitude);
        moveMapTo(latLng.latitude, latLng.longitude, 17, true);
    }

    /**
     * getMyLocation can be null when there is no fix, and then no marker is placed; returning
     * false keeps the map's default behavior of moving the camera to the user.
     */
    private boolean onMyLocationClick() {
        lastLocation = map.getMyLocation();
        if (lastLocation != null) {
            placeMarker(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        return false;
    }

    private void moveMapTo(double latitude, double longitude, int zoom, boolean anim) {
        // Before onMapReady there is no map, so nothing moves.
        if (map == null) return;
        // 中心座標・ズームの設定
        CameraPosition cameraPosition = new CameraPosition.Builder(map.getCameraPosition())
                .zoom(zoom)
                .target(new LatLng(latitude, longitude))
                .build();
        // カメラ位置の変更パラメータ
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        // GoogleMapオブジェクトにアニメーションを指定してカメラ位置を変更させる
        if (anim) {
            map.animateCamera(cameraUpdate);
        } else {
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Builds the location from the marker with provider "user"; returns null while there is no
     * marker, for example when offline or before the map is ready.
     */
    @Override
    @Nullable
    Location getCurrentLocation() {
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
    @Nullable
    Location getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * True within 10 m of the fixed point that onMapReady also uses as the default pin;
     * HomeFragment refuses a home location when this is true.
     */
    @Override
    boolean isBetterLocation(Location location) {
        final Location TOKYO_STATION = new Location("");
        TOKYO_STATION.setLatitude(35.675894);
        TOKYO_STATION.setLongitude(139.744866);
        return TOKYO_STATION.distanceTo(location) < 10;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // An IllegalStateException here is discarded, so saving state never throws.
            super.onSaveInstanceState(outState);
        } catch (java.lang.IllegalStateException e) {
            // 例外は無視
        }
    }

    /**
     * 指定された座標にマーカーを配置します。
     */
    @SuppressWarnings("deprecation")
    public void placeMarker(double latitude, double longitude) {
        // Before the map exists no marker is placed, so getCurrentLocation keeps returning null.
        if (map == null) return;
        // 一応、既存のマーカーを削除
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        // 現在地マーカーを設定
        LatLng latLng = new LatLng(latitude, longitude);
        // The old marker has been removed above, so at most one marker exists and it defines the
        // selection.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.snippet(latLng.toString());
        markerOptions.icon(icon);
        marker = map.addMarker(markerOptions);
    }

    @Override
    public void onDestroyView() {
        // Clears the map's markers and overlays before the view goes.
        if (map != null) map.clear();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(false);
        // Uses the permission flag captured by HomeFragment when it created this child.
        if (locationPermissionGranted) {
            //noinspection MissingPermission
            map.setMyLocationEnabled(true);
        }
        // Starts at the seed location or at the default point, at zoom 17 without animation.
        if (initialLocation != null) {
            // 初期位置が指定されている場合はその場所に移動
            placeMarker(initialLocation.getLatitude(), initialLocation.getLongitude());
            moveMapTo(initialLocation.getLatitude(), initialLocation.getLongitude(), 17, false);
        } else {
            // 既定の位置
            placeMarker(35.675894, 139.744866);
            moveMapTo(35.675894, 139.744866, 17, false);
        }
        // Tap and my-location listeners are attached only after the initial marker is placed.
        map.setOnMapClickListener(this::onMapClick);
        map.setOnMyLocationButtonClickListener(this::onMyLocationClick);
    }
}
