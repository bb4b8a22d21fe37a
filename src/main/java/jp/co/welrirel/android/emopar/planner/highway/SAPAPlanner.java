/*
 * Shows the first SAPA spot found within 500 m of the current location, but only while the user is
 * not riding. The spot's details go as a LandmarkParcel into the "SAPADataKey" preference, or null
 * when hidden, and the speech priority is set to match. Updates come from timed location callbacks
 * and from vehicle actions, and vehicle actions also maintain the riding flag. Both paths meet in
 * updateSpot.
 */
package jp.co.welrirel.android.emopar.planner.highway;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.SpotRepository;

import app.citycode.DailyAreaExplorer;
import app.citycode.LandmarkExplorer;

import app.environment.listener.TimedLocationListener;
import app.environment.listener.VehicleActionListener;

import app.landmark.LandmarkParcel;

import settings.AppPreferences;

import android.location.Location;
import android.os.Handler;

import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Spot2Data;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

public class SAPAPlanner extends AbstractSpeechAgent
    implements VehicleActionListener, TimedLocationListener {
  private DailyAreaExplorer state;
  private LandmarkExplorer spotStore;
  /**
   * Set true by RIDE_CAR or RIDE_TRAIN and false by GETOFF_CAR, GETOFF_TRAIN or ERROR. While it is
   * true, updateSpot hides the output.
   */
  private boolean riding = false;

  /**
   * Combines the spot with its distance from the current location and its URL.
   */
  private LandmarkParcel buildSpotDetail(Spot2Data data, Location location) {
    float[] distance = computeDistances(
        location.getLatitude(),
        location.getLongitude(),
        data.getLatitude(),
        data.getLongitude());
    LandmarkDistanceData parcelData = toLandmarkDistance(data, distance, location);

    return new LandmarkParcel(parcelData, "", "", data.getUrl());
  }

  private float[] computeDistances(double latitude1, double longitude1, double latitude2,
      double longitude2) {
    // Location.distanceBetween stores the distance in metres at index 0, the initial bearing at
    // index 1 and the final bearing at index 2; only the first two are passed on.
    float[] results = new float[3];
    Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);

    return results;
  }

  private LandmarkData toLandmark(Spot2Data data) {
    return LandmarkData.builder()
        .putName(data.getName())
        .putReadName(data.getRead_name())
        .putLocation(toLocation(data))
        .putArea(500)
        .putGenreId("")
        .putSubGenreId("")
        .putLandmarkId(data.getUrl())
        .putLandmarkDataType(LandmarkData.LandmakDataType.SH_SIGHTSEEING_SAPA)
        .putProvider(data.getProvider())
        .build();
  }

  private LandmarkDistanceData toLandmarkDistance(Spot2Data data, float[] distances,
      Location location) {
    return new LandmarkDistanceData(toLandmark(data), distances[0], distances[1], location);
  }

  private Location toLocation(Spot2Data data) {
    Location location = new Location("sapa");
    location.setLatitude(data.getLatitude());
    location.setLongitude(data.getLongitude());

    return location;
  }

  /**
   * priority is 2 for vehicle-action updates, which gives MIDDLE priority, and 1 for timed
   * location updates, which gives LOW.
   */
  private void updateSpot(Location location, long timestamp, int priority) {
    if (location == null // 位置情報が取れていないときは不可視
        || state.checkCurrentLocation(getAppContext())
        || riding) { // (電車やクルマの)降車時のみ可視。それ以外は不可視
      AppPreferences.getInstance().put("SAPADataKey", null);
      setPriority(SpeechPriority.INVISIBLE);
      return;
    }

    List<Spot2Data> dataList = SpotRepository.findNearbyList(
        getAppContext(),
        location,
        "SAPA",
        500.0F);

    if (dataList.isEmpty()) {
      AppPreferences.getInstance().put("SAPADataKey", null);
      setPriority(SpeechPriority.INVISIBLE);
      return;
    }

    // Uses only the first spot returned.
    LandmarkParcel detail = buildSpotDetail(dataList.get(0), location);
    AppPreferences.getInstance().put("SAPADataKey", detail);

    if (priority == 2) {
      setPriority(SpeechPriority.MIDDLE);
    } else {
      setPriority(SpeechPriority.LOW);
    }
  }

  @Override
  public void onTimedLocation(Location location, long timestamp) {
    updateSpot(location, timestamp, 1);
  }

  @Override
  public String getAgentName() {
    return "SAPA";
  }

  @Override
  public void onResume() {
    super.onResume();

    spotStore = new LandmarkExplorer(getAppContext());
    state = DailyAreaExplorer.getInstance();
    getDispatcher().registerListener(this, new Handler());
  }

  @Override
  public void onReset() {
    // Stops listening before the base reset, the reverse of the order in onResume.
    getDispatcher().unregisterListener(this);
    super.onReset();
  }

  @Override
  public void onVehicleAction(VehicleAction action, Location location, long timestamp,
      int priority, String groupId) {
    switch (action) {
      case RIDE_CAR:
      case RIDE_TRAIN:
        riding = true;
        break;

      case GETOFF_CAR:
      case GETOFF_TRAIN:
        riding = false;
        break;

      // Clears riding but returns before updateSpot, so the stored spot and priority stay as they
      // were.
      case ERROR:
        riding = false;
        return;

      default:
        break;
    }

    updateSpot(location, timestamp, 2);
  }

  @Override
  public void onMessage(OutputType type) {
    super.onMessage(type);
    // After a message, drops to BACKGROUND priority until the next update sets it again.
    setPriority(SpeechPriority.BACKGROUND);
  }
}
