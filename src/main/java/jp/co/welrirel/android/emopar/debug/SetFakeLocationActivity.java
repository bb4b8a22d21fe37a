/*
 * Lets a debug user pick a location on a Google map, by tapping, typing coordinates, address
 * search, the home or office record, or a real network fix, and pushes it as a fake location
 * through a remote IFakeLocService bound from a separate debug package. The chosen point, accuracy
 * and zoom live in one MapState object. Its listeners copy changes back into the text fields,
 * slider, camera and marker, and resend the fake location while the toggle is on. The activity
 * also binds EmoparService to inject test events: a delayed train get-off, activity fence
 * triggers, interrupts and seeded location history. The map must be ready before the stored state
 * is loaded, because loading notifies the camera and marker code.
 */
package jp.co.welrirel.android.emopar.debug;

import app.debug.VellaNixDebug;

import app.db.HomesDao;
import app.db.VehicleTypeStore;

import app.util.EventLogger;

import app.device2.VellaNixPowerManager;

import app.util.DebugLog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopardebug.IFakeLocService;
import jp.co.welrirel.android.environment.db.contact.LocationPoints;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

import app.citycode.LocationPointMap;
import location.HomeOfficeDetector;

public class SetFakeLocationActivity extends FragmentActivity implements OnMapReadyCallback {

  /**
   * Also passed as the event source name when the get-off-train event is sent to the session
   * manager.
   */
  private static final String TAG = "FakeLocationActivity";

  // Service相互作用関連
  private EmoparService mEmoparService = null;
  /**
   * Remote interface to the fake-location service. It stays null until that connection is made and
   * is cleared again on disconnect. Every method that calls it checks for null first.
   */
  private IFakeLocService mFakeLocBinder = null;
  /**
   * Holds the return value of bindService for EmoparService and is cleared in
   * onServiceDisconnected, so onDestroy unbinds only a live binding.
   */
  private boolean mEmoparBound = false;

  private EditText mLatitude;
  private EditText mLongitude;
  private SeekBar mAccuracySlider;
  private EditText mAccuracyValue;
  private EditText addressField;
  private Marker marker;
  /**
   * Single source of truth for the selected point, accuracy and zoom. Its starting values match
   * the defaults in loadFakeState, so the screen shows the same point whether or not saved
   * preferences exist.
   */
  private final MapState mCurrentState
          = new MapState(new LatLng(35.689521, 139.691704), 50, 7.0f);

  // String resource ids, used both as menu item id and as title
  private static final int[] MENU_ID = {
          2131886340,
          2131886336,
          2131886337,
          2131886342,
          2131886343,
          2131886341,
          2131886339,
          2131886338
  };

  private ToggleButton mToggle;
  private GoogleMap mMap;

  /**
   * Package that must host IFakeLocService. Both the availability check in useFakeLocService and
   * the bind in onCreate target it, so the two always look for the same service.
   */
  private final static String PACKAGE_NAME = "jp.co.welrirel.android.emopardebug";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!this.useFakeLocService()) {
      Toast.makeText(this, "DebugAppが古いので、使用できません", Toast.LENGTH_LONG).show();
      finish();
    }

    this.setContentView(R.layout.activity_fake_location);

    this.mLatitude = (EditText) this.findViewById(R.id.latitude_value);
    this.mLongitude = (EditText) this.findViewById(R.id.longitude_value);
    this.mAccuracyValue = (EditText) this.findViewById(R.id.accuracy_value);
    this.mAccuracySlider = (SeekBar) this.findViewById(R.id.accuracy_seekbar);
    // Accuracy on the slider runs from 0 to 2000, and each step is one unit of accuracy, since the
    // progress value is stored as the accuracy directly.
    this.mAccuracySlider.setMax(2000);

    this.mToggle = (ToggleButton) this.findViewById(R.id.mock_toggle);

    this.mLatitude.setOnFocusChangeListener(new LatLngFocusListener());
    this.mLongitude.setOnFocusChangeListener(new LatLngFocusListener());
    this.mAccuracyValue.setOnFocusChangeListener(new AccuracyFocusListener());
    this.mAccuracySlider.setOnSeekBarChangeListener(new SeekBarListener());
    this.mToggle.setOnCheckedChangeListener(new MockToggleListener());

    this.initMap();

    // Runs on every point change. It formats the coordinates to five decimals with Locale.US so
    // the decimal separator is a dot, which Double.parseDouble in the focus listener can read
    // back. It then recenters the camera at street zoom and redraws the marker. While the toggle
    // is on, the old fake location is stopped before the new one starts, because
    // enableMockLocation returns early while a mock is active. A ForceUpdate event is then sent.
    this.mCurrentState.addLocationListener(new MapState.LocationListener2() {
      @Override
      public void onLocationChanged(final LatLng location) {
        // The listener unregisters itself for the duration of the callback so that any setLatLng
        // reached from within it does not notify it again. It is added back at the end.
        SetFakeLocationActivity.this.mCurrentState.removeLocationListener(this);
        final double lat = location.latitude;
        final double lng = location.longitude;
        SetFakeLocationActivity.this.mLatitude.setText(String.format(Locale.US, "%.5f", lat));
        SetFakeLocationActivity.this.mLongitude.setText(String.format(Locale.US, "%.5f", lng));
        SetFakeLocationActivity.this.moveCameraToLatLngAtStreetZoom(location, true);
        SetFakeLocationActivity.this.updateMarker(location);
        if (SetFakeLocationActivity.this.mToggle.isChecked()) {
          SetFakeLocationActivity.this.disableMockLocation();
          SetFakeLocationActivity.this.startFakeLocation();
          final Bundle b = new Bundle();
          b.putBoolean("ForceUpdate", true);
          if (SetFakeLocationActivity.this.mEmoparService != null) {
            SetFakeLocationActivity.this.mEmoparService.getSessionManager()
                    .sendEvent(null, "DebugActivity", b);
          }
        }
        SetFakeLocationActivity.this.mCurrentState.addLocationListener(this);
      }
    });
    // Mirrors accuracy changes into the text field and slider. It must unregister first because
    // setProgress fires SeekBarListener.onProgressChanged, which calls setAccuracy again and would
    // otherwise call back into this listener without end.
    this.mCurrentState.addAccuracyListener(new MapState.AccuracyListener() {
      @Override
      public void onAccuracyChanged(final int accurac) {
        SetFakeLocationActivity.this.mCurrentState.removeAccuracyListener(this);
        SetFakeLocationActivity.this.mAccuracyValue.setText(String.valueOf(accurac));
        SetFakeLocationActivity.this.mAccuracySlider.setProgress(accurac);
        SetFakeLocationActivity.this.mCurrentState.addAccuracyListener(this);
      }
    });

    final Intent serviceIntent = new Intent(this, EmoparService.class);
    // Flags 0 means the bind does not create the service; the connection only fires if
    // EmoparService is already running.
    this.mEmoparBound = this.bindService(serviceIntent, this.mEmoparConnection, 0);

    // The fake-location service is reached by its interface name as the action, limited to the
    // debug package, because it lives in another app.
    final Intent fakeSvcIntent = new Intent(IFakeLocService.class.getName());
    fakeSvcIntent.setPackage(PACKAGE_NAME);

    this.bindService(fakeSvcIntent, this.mFakeLocConnection, 0);

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      // Request code 100 is the value onRequestPermissionsResult checks; both places must change
      // together.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              100);
    }

    this.addressField = (EditText) findViewById(R.id.address_input);
    findViewById(R.id.search).setOnClickListener(v -> {
      SetFakeLocationActivity.this.searchAddress(v);
    });


  }

  /**
   * Restores the point, accuracy and zoom saved by saveFakeState. Coordinates are stored as raw
   * long bits because SharedPreferences has no double type. If a key holds another type, getLong
   * or getInt throws ClassCastException, and every value read before that key is kept while the
   * rest stay at their defaults. For example, a string under accuracy keeps the saved coordinates
   * but uses 50 and 7.0. Setting the values on MapState notifies its listeners, which move the
   * camera and marker.
   */
  private void loadFakeState() {
    final SharedPreferences stateSettings = this.getSharedPreferences("FakeLocationSettings", Context.MODE_PRIVATE);

    double latitude = 35.689521;
    final long defaultLatitude = Double.doubleToLongBits(latitude);

    double longitude = 139.691704;
    final long defaultLongitude = Double.doubleToLongBits(longitude);

    int accuracy = 50;
    float zoomLevel = 7.0f;

    try {
      final long intLatitude = stateSettings.getLong("latitude", defaultLatitude);
      latitude = Double.longBitsToDouble(intLatitude);
      final long intLongitude = stateSettings.getLong("longitude", defaultLongitude);
      longitude = Double.longBitsToDouble(intLongitude);
      accuracy = stateSettings.getInt("accuracy", 50);
      zoomLevel = stateSettings.getFloat("zoomLevel", 7.0f);
    } catch (final ClassCastException e) {
      // NO OP
    }

    this.mCurrentState.setLatLng(new LatLng(latitude, longitude));
    this.mCurrentState.setAccuracy(accuracy);
    this.mCurrentState.setZoom(zoomLevel);
  }

  /**
   * Writes the same four keys loadFakeState reads, with coordinates as long bits so the doubles
   * round-trip exactly. apply() saves asynchronously.
   */
  private void saveFakeState() {
    final SharedPreferences.Editor preferenceEditor = this.getSharedPreferences("FakeLocationSettings", Context.MODE_PRIVATE).edit();
    final LatLng latLng = this.mCurrentState.getLatLng();
    preferenceEditor.putLong("latitude", Double.doubleToLongBits(latLng.latitude));
    preferenceEditor.putLong("longitude", Double.doubleToLongBits(latLng.longitude));
    preferenceEditor.putInt("accuracy", this.mCurrentState.getAccuracy());
    preferenceEditor.putFloat("zoomLevel", this.mCurrentState.getZoom());
    preferenceEditor.apply();
  }

  /**
   * Builds on the current camera position so bearing and tilt are kept, and only the target and
   * zoom (fixed at 17) change.
   */
  private void moveCameraToLatLngAtStreetZoom(final LatLng latLng, final boolean animate) {
    final float zoomLevelStreet = 17f;
    final CameraPosition cameraPosition = new CameraPosition.Builder(this.mMap.getCameraPosition())
            .target(latLng)
            .zoom(zoomLevelStreet).build();
    final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
    if (animate) {
      this.mMap.animateCamera(cameraUpdate);
    } else {
      this.mMap.moveCamera(cameraUpdate);
    }
  }

  /**
   * Same as moveCameraToLatLngAtStreetZoom but with a caller-given zoom. onMapReady uses it to
   * restore the saved zoom without animation.
   */
  private void moveCameraToLatLng(final LatLng latLng, final float zoomLevel, final boolean animate) {
    final CameraPosition cameraPosition = new CameraPosition.Builder(this.mMap.getCameraPosition())
            .target(latLng)
            .zoom(zoomLevel).build();
    final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
    if (animate) {
      this.mMap.animateCamera(cameraUpdate);
    } else {
      this.mMap.moveCamera(cameraUpdate);
    }
  }

  /**
   * Reports whether the remote service is currently feeding a fake location. It returns false when
   * the service is not bound or the remote call fails.
   */
  private boolean isMockActive() {
    boolean result = false;
    try {
      if (this.mFakeLocBinder != null) {
        result = this.mFakeLocBinder.isActive();
      }
    } catch (final RemoteException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Asks the remote service whether it can simulate locations. The toggle listener uses this
   * before starting. Like isMockActive, it returns false when unbound or on a RemoteException.
   */
  private boolean isMockAllowed() {
    boolean result = false;
    try {
      if (this.mFakeLocBinder != null) {
        result = this.mFakeLocBinder.isSimulating();
      }
    } catch (final RemoteException e) {
      e.printStackTrace();
    }
    return result;
  }

  //=================
  // Activity lifecycle handling
  //=================

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    // A failure while saving instance state is logged instead of crashing the activity.
    try {
      super.onSaveInstanceState(outState);
    } catch (final IllegalStateException e) {
      DebugLog.logInfo(TAG, e.getMessage());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Brings the toggle in line with the service on each start. setChecked fires
    // MockToggleListener when the state changes: turning on runs startFakeLocation, where
    // enableMockLocation returns early because a mock is already active but the state is still
    // saved. Turning off calls disableMockLocation, which returns early because none is active.
    if (this.isMockActive()) {
      this.mToggle.setChecked(true);
    } else {
      this.mToggle.setChecked(false);
    }
  }

  @Override
  protected void onDestroy() {
    // The main connection is unbound while still bound, the other only while its reference is set.
    // onServiceDisconnected already unbinds and clears it, and unbinding twice throws
    // IllegalArgumentException.
    if (this.mEmoparBound) {
      this.unbindService(this.mEmoparConnection);
    }
    if (this.mFakeLocBinder != null) {
      this.unbindService(this.mFakeLocConnection);
    }
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                         final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the fine-location request made in onCreate is handled; the activity closes if the
    // permission is still missing afterwards.
    if (requestCode != 100) {
      return;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "エモパーに位置情報へのアクセス権限を付与してください。",
              Toast.LENGTH_LONG).show();
      finish();
    }
  }

  //=================
  // Service integration
  //=================

  private final ServiceConnection mEmoparConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Any binder that is not EmoparService's own binder type is ignored, leaving mEmoparService
      // null so that service-dependent actions skip their work or show a toast.
      if (!(binder instanceof EmoparService.ServiceBinder)) {
        return;
      }
      SetFakeLocationActivity.this.mEmoparService
              = ((EmoparService.ServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // The binding is dropped and the state cleared here, which is why onDestroy checks
      // mEmoparBound before unbinding.
      SetFakeLocationActivity.this.unbindService(this);
      SetFakeLocationActivity.this.mEmoparBound = false;
      SetFakeLocationActivity.this.mEmoparService = null;
    }
  };
  private final ServiceConnection mFakeLocConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // As soon as the remote service connects, the toggle is synced to its active state, with the
      // same listener side effects as in onStart.
      SetFakeLocationActivity.this.mFakeLocBinder
              = IFakeLocService.Stub.asInterface(service);
      if (SetFakeLocationActivity.this.isMockActive()) {
        SetFakeLocationActivity.this.mToggle.setChecked(true);
      } else {
        SetFakeLocationActivity.this.mToggle.setChecked(false);
      }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      // Clearing the reference makes onDestroy skip this connection and makes every remote helper
      // fall back to its inactive result.
      SetFakeLocationActivity.this.unbindService(this);
      SetFakeLocationActivity.this.mFakeLocBinder = null;
    }
  };

  //=====================
  // OnMapReadyCallback
  //=====================

  @Override
  public void onMapReady(final GoogleMap googleMap) {
    // mMap must be assigned before loadFakeState runs, since the location listener it triggers
    // moves the camera and adds a marker on this map.
    this.mMap = googleMap;
    this.mMap.setIndoorEnabled(false);
    this.mMap.setMyLocationEnabled(false);
    this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    this.mMap.getUiSettings().setRotateGesturesEnabled(false);
    this.mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(final LatLng point) {
        SetFakeLocationActivity.this.onMapClicked(point);
      }
    });
    // Every camera move, including those made by this code, stores the zoom so saveFakeState
    // persists the last one seen.
    this.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
      @Override
      public void onCameraChange(final CameraPosition position) {
        SetFakeLocationActivity.this.onCameraZoomChanged(position);
      }
    });

    // Loading fires the location listener, which starts a street-zoom animation. The immediate
    // move right after replaces it with the saved zoom.
    this.loadFakeState();
    this.moveCameraToLatLng(this.mCurrentState.getLatLng(), this.mCurrentState.getZoom(), false);
  }

  //=====================
  // Options menu
  //=====================

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Each id doubles as the item title, so every entry in MENU_ID must be a valid string
    // resource.
    for (final int itemId : SetFakeLocationActivity.MENU_ID) {
      menu.add(Menu.NONE, itemId, Menu.NONE, itemId);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    // Each case matches one MENU_ID entry. The two interrupt items do nothing when EmoparService
    // is not bound.
    switch (item.getItemId()) {
      case 2131886336: {
        this.moveToLandmark();
        break;
      }

      case 2131886337: {
        this.useNetworkLocation();
        break;
      }

      case 2131886338: {
        this.insertTestLocations();
        break;
      }

      case 2131886339: {
        this.scheduleGetOffTrain();
        break;
      }

      case 2131886340: {
        this.moveToSavedLandmark();
        break;
      }

      case 2131886341: {
        this.showVehicleDialog();
        break;
      }
      case 2131886342: {
        if (this.mEmoparService != null) {
          VellaNixDebug.sendInterrupt(this.mEmoparService.getSessionManager(), 1, 0, 0);
        }
        break;
      }
      case 2131886343: {
        if (this.mEmoparService != null) {
          VellaNixDebug.sendInterrupt(this.mEmoparService.getSessionManager(), 2, 0, 0);
        }
        break;
      }
      default:
        break;
    }
    // The superclass is still called after handling, so any default handling for the item also
    // runs.
    return super.onMenuItemSelected(featureId, item);
  }

  //=====================
  // Listener classes
  //=====================

  private class LatLngFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
      // Parsing runs only when a coordinate field loses focus. A failure in either field leaves
      // both at the default coordinates: if the latitude fails, the longitude is never parsed, and
      // if the longitude fails, the catch resets the latitude.
      if (!hasFocus) {
        final String latitude = SetFakeLocationActivity.this.mLatitude.getText().toString();
        final String longitude = SetFakeLocationActivity.this.mLongitude.getText().toString();
        double lat = 35.689521;
        double lng = 139.691704;
        try {
          lat = Double.parseDouble(latitude);
          lng = Double.parseDouble(longitude);
        } catch (final NumberFormatException e) {
          lat = 35.689521;
        }
        SetFakeLocationActivity.this.mCurrentState.setLatLng(new LatLng(lat, lng));
      }
    }
  }

  private class AccuracyFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
      // Runs when the accuracy field loses focus. Text that does not parse as an int falls back to
      // 50 before being stored.
      if (!hasFocus) {
        int accuracy = 50;
        try {
          final String accuracyValue = SetFakeLocationActivity.this.mAccuracyValue.getText().toString();
          accuracy = Integer.parseInt(accuracyValue);
        } catch (final Exception e) {
          // NO OP
        }
        SetFakeLocationActivity.this.mCurrentState.setAccuracy(accuracy);
      }
    }
  }

  private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
      // Fires for both user drags and setProgress calls, so the accuracy listener's setProgress
      // also lands here.
      SetFakeLocationActivity.this.mCurrentState.setAccuracy(progress);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
      // NO OP
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
      // Stores the final position again when the drag ends. Because of onProgressChanged, it
      // normally holds the same value already.
      final int stopped = seekBar.getProgress();
      SetFakeLocationActivity.this.mCurrentState.setAccuracy(stopped);
    }
  }

  private class MockToggleListener implements
          CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
      // Turning off stops the remote fake location. Turning on first checks isMockAllowed and, if
      // it fails, shows an error and unchecks the button. That uncheck re-enters this listener
      // with false, and disableMockLocation then returns at once because nothing is active.
      if (!isChecked) {
        SetFakeLocationActivity.this.disableMockLocation();
      } else {
        if (!SetFakeLocationActivity.this.isMockAllowed()) {
          final String errorMsg = SetFakeLocationActivity.this.getResources().getString(R.string.err_message);
          SetFakeLocationActivity.this.showAlert(SetFakeLocationActivity.this.getResources().getString(R.string.err_title), errorMsg);
          buttonView.setChecked(false);
          return;
        }
        SetFakeLocationActivity.this.startFakeLocation();
      }
    }
  }

  /**
   * Keeps at most one marker by removing the previous one first. A null location just clears the
   * marker. The snippet shows the LatLng's string form.
   */
  private void updateMarker(final LatLng location) {
    if (this.marker != null) {
      this.marker.remove();
    }
    if (location == null) {
      return;
    }

    final BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.android);

    final MarkerOptions markerOptions = new MarkerOptions()
            .position(location)
            .snippet(location.toString())
            .icon(bitmap);
    this.marker = this.mMap.addMarker(markerOptions);
  }

  /**
   * Moves the selection to the stored office record and shows a toast when there is no record or
   * it has no location.
   */
  private void moveToSavedLandmark() {
    final LandmarkData record
            = HomesDao.getOfficeRecord(this.getApplicationContext());
    if (record == null || record.getLocation() == null) {
      Toast.makeText(this.getApplication(),
              this.getResources().getString(R.string.toast_lm_office_err),
              Toast.LENGTH_SHORT).show();
      return;
    }
    final Location location = record.getLocation();
    this.mCurrentState.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
  }

  /**
   * Takes one real fix to use as the point, preferring the network provider and falling back to
   * GPS. A toast is shown if neither is enabled. Updates are requested with no time or distance
   * limit.
   */
  private void useNetworkLocation() {
    final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    String networkProvider = LocationManager.NETWORK_PROVIDER;
    boolean isEnabled = locationManager.isProviderEnabled(networkProvider);
    if (!isEnabled) {
      networkProvider = LocationManager.GPS_PROVIDER;
      isEnabled = locationManager.isProviderEnabled(networkProvider);
      if (!isEnabled) {
        Toast.makeText(this.getApplication(),
                this.getResources().getString(R.string.toast_network_err),
                Toast.LENGTH_SHORT).show();
        return;
      }
    }
    locationManager.requestLocationUpdates(networkProvider, 0L, 0.0f, new LocationListener() {

      @Override
      public void onLocationChanged(final Location location) {
        // The listener removes itself on the first fix, so only one fix is used. Fixes flagged as
        // mock are rejected so the fake location cannot feed itself back in.
        locationManager.removeUpdates(this);
        if (location.isFromMockProvider()) {
          Toast.makeText(SetFakeLocationActivity.this.getApplication(),
                  SetFakeLocationActivity.this.getResources().getString(R.string.toast_mock_err),
                  Toast.LENGTH_SHORT).show();
        } else {
          SetFakeLocationActivity.this.mCurrentState.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        }
      }

      @Override
      public void onProviderDisabled(final String provider) {
        // NO OP
      }

      @Override
      public void onProviderEnabled(final String provider) {
        // NO OP
      }

      @Override
      public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        // NO OP
      }
    });
  }

  /**
   * Moves the selection to the stored home record; a missing record or location gives a toast
   * instead.
   */
  private void moveToLandmark() {
    final LandmarkData record
            = HomesDao.getHomeRecord(this.getApplicationContext());
    if (record == null || record.getLocation() == null) {
      Toast.makeText(this.getApplication(),
              this.getResources().getString(R.string.toast_lm_home_err),
              Toast.LENGTH_SHORT).show();
      return;
    }
    final Location location = record.getLocation();

    this.mCurrentState.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
  }

  /**
   * Plain one-button dialog; the OK button has no handler and just closes it.
   */
  private void showAlert(final String title, final String errorMsg) {
    new AlertDialog.Builder(this)
            .setTitle(title).setMessage(errorMsg).setPositiveButton("OK",
            null).show();
  }

  /**
   * Does nothing unless the service reports an active mock, so calling it while inactive logs
   * nothing.
   */
  private void disableMockLocation() {
    if (!this.isMockActive()) {
      return;
    }
    DebugLog.debugLog(TAG, "Disable Mock Location.");
    EventLogger.logMessage("FakeLocationActivity: Disable Mock Location.");
    try {
      if (this.mFakeLocBinder != null) {
        this.mFakeLocBinder.stop();
      }
    } catch (final RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Saves the state every time, even when enableMockLocation returns early because a mock is
   * already running.
   */
  private void startFakeLocation() {
    this.enableMockLocation(this.getApplicationContext(), this.mCurrentState.getLatLng(), this.mCurrentState.getAccuracy());
    this.saveFakeState();
  }

  /**
   * Returns early while a mock is active, so callers that move the point must call
   * disableMockLocation first. The location is built under provider name FAKE with the given
   * coordinates and accuracy. The started toast appears unless the remote call throws; when the
   * binder is null nothing is sent but the toast still shows.
   */
  private void enableMockLocation(final Context context, final LatLng latLng,
                                  final float accuracy) {
    if (this.isMockActive()) {
      return;
    }
    DebugLog.debugLog(TAG, "Enable Mock Location.");
    EventLogger.logMessage("FakeLocationActivity: Enable Mock Location.");

    final Location mockLocation = new Location("FAKE");
    mockLocation.setLatitude(latLng.latitude);
    mockLocation.setLongitude(latLng.longitude);
    mockLocation.setAccuracy(accuracy);

    try {
      if (this.mFakeLocBinder != null) {
        this.mFakeLocBinder.setLocation(mockLocation);
      }
    } catch (final RemoteException e) {
      e.printStackTrace();
      return;
    }

    Toast.makeText(context,
            context.getResources().getString(R.string.toast_started),
            Toast.LENGTH_SHORT).show();
  }

  /**
   * When Play services are available, the map fragment loads asynchronously and onMapReady is
   * called later. Otherwise the platform error dialog is shown, using the status code as its
   * request code. Returns whether the map was requested.
   */
  private boolean initMap() {
    final int googleServiceAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
    if (googleServiceAvailability == ConnectionResult.SUCCESS) {
      final SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
              .findFragmentById(R.id.map);
      mapFragment.getMapAsync(this);
    } else {
      final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googleServiceAvailability, this, googleServiceAvailability);
      if (dialog != null) {
        dialog.show();
      }
    }
    return googleServiceAvailability == ConnectionResult.SUCCESS;
  }

  /**
   * True when at least one service in the debug package answers the IFakeLocService action, which
   * is what onCreate needs before binding.
   */
  private boolean useFakeLocService() {
    final PackageManager packageManager = this.getPackageManager();
    final Intent queryIntent = new Intent(IFakeLocService.class.getName()).setPackage(PACKAGE_NAME);
    final List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(queryIntent, 0);
    return !(resolveInfo == null || resolveInfo.size() < 1);
  }

  /**
   * Input of the form "(lat,lng)" is turned into an Address directly without geocoding; for
   * example "(35.1, 139.2)" gives 35.1 and 139.2, since parseDouble trims spaces. The groups are
   * greedy, so "(1,2,3)" puts "1,2" in the first group, fails to parse and falls through to the
   * geocoder. Other text goes to the Geocoder for its first match. No match or an IOException
   * returns null.
   */
  private Address parseAddress(final String addressText) {
    final Pattern latLngPattern = Pattern.compile("\\((.+),(.+)\\)"); // 括弧を除く
    final Matcher matcher = latLngPattern.matcher(addressText);
    if (matcher.find() && matcher.groupCount() >= 2) {
      try {
        final double latitude = Double.parseDouble(matcher.group(1));
        final double longitude = Double.parseDouble(matcher.group(2));
        final Address result = new Address(Locale.getDefault());
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
      } catch (final NumberFormatException e) {
        //NO OP
      }
    }

    final List<Address> addresses;
    final Geocoder geocoder = new Geocoder(this.getApplicationContext(), Locale.getDefault());
    try {
      addresses = geocoder.getFromLocationName(addressText, 1);
      if (!addresses.isEmpty()) {
        return addresses.get(0);
      }
    } catch (final IOException e1) {
      // NO OP
    }
    return null;
  }

  /**
   * A connection is required even for coordinate input, because the check comes before parsing.
   * The keyboard is hidden before the lookup. A found address becomes the new point through
   * MapState, so the camera and marker follow.
   */
  private void searchAddress(final View v) {
    final ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnected()) {
      Toast.makeText(this.getApplicationContext(),
              R.string.string_error_network, Toast.LENGTH_SHORT).show();
      return;
    }
    // Googleへ問い合わせ
    final InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(this.addressField.getWindowToken(), 0);
    final Address address = this.parseAddress(this.addressField.getText().toString());
    if (address == null) {
      Toast.makeText(this.getApplicationContext(),
              R.string.string_error_no_address_found, Toast.LENGTH_SHORT).show();
      return;
    }
    this.mCurrentState.setLatLng(new LatLng(address.getLatitude(), address.getLongitude()));
  }

  /**
   * Only the zoom is taken from the camera; the target is not written back, so panning does not
   * change the selected point.
   */
  private void onCameraZoomChanged(final CameraPosition position) {
    this.mCurrentState.setZoom(position.zoom);
  }

  /**
   * A tap sets the point, and the MapState listener then moves the camera and marker and resends
   * the fake location if the toggle is on.
   */
  private void onMapClicked(final LatLng point) {
    this.mCurrentState.setLatLng(point);
  }

  /**
   * Sends a train get-off event built from the current point and accuracy, with probability 100
   * and forced notification. This method owns the wake lock passed in and releases it on both the
   * early-return and the normal path.
   */
  private void sendGetOffTrain(final Context context, final PowerManager.WakeLock wakeLock) {
    if (this.mEmoparService == null) {
      Toast.makeText(context, "エモパーに接続できません", Toast.LENGTH_SHORT).show();
      wakeLock.release();
      return;
    }
    final LatLng latLng = this.mCurrentState.getLatLng();
    final Location location = new Location("debug");
    location.setLatitude(latLng.latitude);
    location.setLongitude(latLng.longitude);
    location.setAccuracy(this.mCurrentState.getAccuracy());

    DebugLog.debugLog(TAG, "fake get off train. " + location);

    final Bundle data = new Bundle();
    final VehicleData.VehicleType type = VehicleData.VehicleType.TRAIN;
    final int probability = 100;
    final long timestamp = System.currentTimeMillis();
    final VehicleData vehicleData = new VehicleData(type, probability,
            latLng.latitude, latLng.longitude, timestamp);
    data.putInt("BundleType", 2);
    data.putSerializable("ResultVehicleAction", VehicleAction.GETOFF_TRAIN);
    data.putParcelable("ResultVehicleData", vehicleData);
    data.putParcelable("ResultLocation", location);
    data.putBoolean("ForceNotify", true);

    this.mEmoparService.getSessionManager().sendEvent("Vehicle",
            SetFakeLocationActivity.TAG, data);
    wakeLock.release();
  }

  /**
   * A partial wake lock keeps the CPU running through the 5000 ms delay, and sendGetOffTrain
   * releases it when the delay fires. The Handler is created on the calling thread's looper, here
   * the main thread.
   */
  private void scheduleGetOffTrain() {
    final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fake_location");
    wakeLock.acquire();
    Toast.makeText(this, "5秒後に降車割り込みが上がります", Toast.LENGTH_SHORT).show();
    new Handler().postDelayed(() -> {
      sendGetOffTrain(this, wakeLock);
    }, 5000);
  }

  /**
   * 車ダイアログ
   */
  private void showVehicleDialog() {
    // Builds a dialog that shows the stored vehicle type, offers activity choices as radio buttons
    // and takes a probability from 0 to 100.
    final VehicleData.VehicleType vType = VehicleTypeStore.getVehicleType(this);
    final TextView message = new TextView(this);
    if (vType == null) {
      message.setText("種別: 現在は乗り物不明");
    } else {
      message.setText("種別: 現在は" + vType.toString());
    }

    final TextView probabilityMessage = new TextView(this);
    probabilityMessage.setText("精度: (0～100)");

    // Map keys become the radio button ids, and applyActivityFence reads the checked id back to
    // look up the label. CAR is offered only when VellaNix is available, which is also the only
    // path that ignores the labels.
    final Map<Integer, String> radioMap = new HashMap<Integer, String>();
    radioMap.put(1, "WALK");
    radioMap.put(2, "RIDE");
    if (VellaNixPowerManager.isVellaNixAvailable(this.getApplicationContext())) {
      radioMap.put(3, "CAR");
    }
    radioMap.put(4, "TRAIN");
    radioMap.put(0, "STOP");

    final RadioGroup radios = new RadioGroup(this);
    final Set<Map.Entry<Integer, String>> entrySet = radioMap.entrySet();
    for (final Map.Entry<Integer, String> entry : entrySet) {
      final RadioButton radioButton = new RadioButton(this);
      radioButton.setId(entry.getKey().intValue());
      radioButton.setText(entry.getValue());
      radios.addView(radioButton);
    }
    // WALK (id 1) is preselected, so the group always has a checked button when OK is pressed.
    radios.check(1);

    final EditText probabilityEdit = new EditText(this);
    probabilityEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    probabilityEdit.setText("100");

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(message);
    layout.addView(radios);
    layout.addView(probabilityMessage);
    layout.addView(probabilityEdit);
    layout.setPadding(20, 20, 0, 20);

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final int titleId = VellaNixPowerManager.isVellaNixAvailable(this.getApplicationContext())? R.string.debug_activityfence_sh_title :
        R.string.debug_activityfence_title;
    builder.setTitle(titleId)
            .setView(layout)

            .setPositiveButton("OK", (dialog, which) -> {
              SetFakeLocationActivity.this.applyActivityFence(probabilityEdit, radios, radioMap, dialog, which);
            })

            .setNegativeButton("キャンセル", null)
            .create()
            .show();
  }

  /**
   * Parses the probability and clamps it into 0..100, so 150 becomes 100 and -5 becomes 0;
   * non-numeric text shows an alert and sends nothing. With VellaNix, the checked radio id and the
   * probability are passed straight to an interrupt. Otherwise a fence-trigger broadcast is sent
   * with a key chosen from the radio label.
   */
  private void applyActivityFence(final EditText probabilityEdit, final RadioGroup radios,
                                  final Map<Integer, String> radioMap, final DialogInterface dialog,
                                  final int which) {
    int probability;
    try {
      probability = Integer.parseInt(probabilityEdit.getText().toString());
    } catch (final NumberFormatException e) {
      this.showAlert("エラー", "数値を入力してください");
      return;
    }
    if (probability < 0) {
      probability = 0;
    } else if (probability > 100) {
      probability = 100;
    }
    final int activityType = radios.getCheckedRadioButtonId();

    if (VellaNixPowerManager.isVellaNixAvailable(this.getApplicationContext())) {
      if (this.mEmoparService != null) {
        VellaNixDebug.sendInterrupt(this.mEmoparService.getSessionManager(),
            0, activityType, probability);
      }
    } else {
      // Each label maps to one fence key: RIDE to START_VEHICLE, STOP to DURING_STILL, WALK to
      // DURING_ON_FOOT and TRAIN to DURING_VEHICLE. Any other label sends the broadcast without a
      // key.
      final Intent intent = new Intent("ACTION_AWARENESSFENCE_TRIGGER");
      intent.putExtra("context_fence_current_state", 2);
      final String state = radioMap.get(activityType);
      switch (state) {
        case "RIDE":
          intent.putExtra("context_fence_key", "START_VEHICLE");
          break;
        case "STOP":
          intent.putExtra("context_fence_key", "DURING_STILL");
          break;
        case "WALK":
          intent.putExtra("context_fence_key", "DURING_ON_FOOT");
          break;
        case "TRAIN":
          intent.putExtra("context_fence_key", "DURING_VEHICLE");
          break;
        default:
          break;
      }
      this.sendBroadcast(intent);
    }
  }

  /**
   * Clears every stored location point, then inserts six rows for the point in the coordinate
   * fields, one per day from one to six days before now (i=0 gives now minus 1 day, i=5 gives now
   * minus 6 days). All rows share one location key and POINT 4. A HomeOfficeDetector is then run
   * on that location so it can evaluate the seeded history.
   */
  private void insertTestLocations() {
    final ContentResolver resolver = this.getApplicationContext().getContentResolver();

    // DBを削除

    resolver.delete(LocationPoints.URI, null, null);

    // 6日前から1日ずつ

    final long timestamp = System.currentTimeMillis();
    // The coordinates come from the text fields, not from MapState, so they are the five-decimal
    // values last shown there.
    final double lat = Double
            .parseDouble(this.mLatitude.getText().toString());
    final double lng = Double
            .parseDouble(this.mLongitude.getText().toString());

    final long encodedPoint = this.calcLocationKey(lat, lng);
    for (int i = 0; i < 6; i++) {
      final long target = timestamp - TimeUnit.DAYS.toMillis(i + 1);
      final ContentValues values = new ContentValues();
      values.put("LOCATIONKEY", encodedPoint);
      values.put("TIMESTAMP", target);
      values.put("POINT", 4);
      resolver.insert(LocationPoints.URI, values);
    }
    final Location location = new Location("test");
    location.setLatitude(lat);
    location.setLongitude(lng);

    final HomeOfficeDetector detector = new HomeOfficeDetector(
            this.getApplicationContext(), new LocationPointMap(
            this.getApplicationContext()));
    detector.onLocationUpdate(location);
  }

  /**
   * Shifts latitude into 0..180 and longitude into 0..360, scales each by 1000 and truncates.
   * Latitude goes above bit 19, and longitude fills the low bits, which fit because 360000 is
   * below 2^19 = 524288. Example: 35.689521, 139.691704 gives 125689 and 319691, so the key is
   * 125689 * 524288 + 319691 = 65897554123.
   */
  private long calcLocationKey(double lat, double lng) {
    lat += 90;
    lat *= 1000;
    lng += 180;
    lng *= 1000;
    long key = 0;
    key |= (long) lat << 19;
    key += (long) lng;
    return key;
  }

  /**
   * Observable holder for the point, accuracy and zoom. Setters update the value and then call
   * each registered listener synchronously on the caller's thread. No listener exists yet when the
   * constructor runs its setters, so nothing is notified then.
   */
  private static class MapState {
    private final List<LocationListener2> locationListeners
            = new ArrayList<SetFakeLocationActivity.MapState.LocationListener2>();

    private final List<AccuracyListener> accuracyListeners
            = new ArrayList<SetFakeLocationActivity.MapState.AccuracyListener>();

    private final List<AccuracyListener> zoomListeners
            = new ArrayList<SetFakeLocationActivity.MapState.AccuracyListener>();
    private double lng;
    private double lat;
    private int accuracy;
    private float zoom;

    public MapState(final LatLng initialLocation, final int initialAccuracy, final float intialZoom) {
      this.setLatLng(initialLocation);
      this.setAccuracy(initialAccuracy);
      this.setZoom(intialZoom);
    }

    /**
     * Removing before adding stops a listener from being registered twice, and it moves the
     * listener to the end of the notification order. A null listener is ignored.
     */
    public void addLocationListener(final LocationListener2 listener) {
      if (listener == null) {
        return;
      }
      this.locationListeners.remove(listener);
      this.locationListeners.add(listener);
    }

    /**
     * Same de-duplicating registration as addLocationListener, for accuracy listeners.
     */
    public void addAccuracyListener(final AccuracyListener listener) {
      if (listener == null) {
        return;
      }
      this.accuracyListeners.remove(listener);
      this.accuracyListeners.add(listener);
    }

    public void removeLocationListener(final LocationListener2 listener) {
      this.locationListeners.remove(listener);
    }

    public void removeAccuracyListener(final AccuracyListener listener) {
      this.accuracyListeners.remove(listener);
    }

    public int getAccuracy() {
      return this.accuracy;
    }

    /**
     * Negative accuracy throws IllegalArgumentException before anything is stored or notified.
     * Zero and any positive value are accepted, including values above the slider's 2000 maximum.
     */
    public void setAccuracy(final int accurac) {
      if (accurac < 0) {
        throw new IllegalArgumentException();
      }
      this.accuracy = accurac;
      for (final AccuracyListener listener : this.accuracyListeners) {
        listener.onAccuracyChanged(this.accuracy);
      }
    }

    /**
     * Returns a new LatLng built from the stored fields on each call, so callers get their own
     * copy.
     */
    public LatLng getLatLng() {
      return new LatLng(this.lat, this.lng);
    }

    /**
     * Stores both coordinates before notifying, so a listener that calls getLatLng sees the new
     * point. Each listener gets its own fresh LatLng.
     */
    public void setLatLng(final LatLng latLng) {
      this.lat = latLng.latitude;
      this.lng = latLng.longitude;
      for (final LocationListener2 listener : this.locationListeners) {
        listener.onLocationChanged(this.getLatLng());
      }
    }

    public float getZoom() {
      return this.zoom;
    }

    /**
     * Zoom changes only update the stored value; saveFakeState picks it up later.
     */
    public void setZoom(final float zoom) {
      this.zoom = zoom;
      // No zoom listener is ever registered, so there is nothing to notify.
      for (final AccuracyListener listener : this.zoomListeners) {
      }
    }

    /**
     * Called after each setLatLng with the new point.
     */
    public static interface LocationListener2 {
      void onLocationChanged(LatLng latlng);
    }

    /**
     * Called after each setAccuracy with the new non-negative value.
     */
    public static interface AccuracyListener {
      void onAccuracyChanged(int accurac);
    }
  } // end of MapState class.
}
