/*
 * Debug item that, when its launch conditions hold, builds a fixed sightseeing-spot record at
 * hard-coded coordinates, stores it in AppPreferences under "FamousSpotDataKey" and sets the
 * item's priority to HIGH. When the conditions fail, it sets the priority to INVISIBLE and stores
 * nothing. One Location object is shared by the landmark, the distance data and the spot record.
 */
package app.debug2;

import app.model.SpeechPriority;

import android.content.Context;
import android.location.Location;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import settings.AppPreferences;

public class FamousSpotFeature extends DebugItem {
    public FamousSpotFeature(Context context) {
        super(context);
    }

    /**
     * The same string is passed as the spot's third argument and as the landmark id in
     * buildLandmarkData.
     */
    private CommonSpotData buildSpotData(Location location) {
        LandmarkDistanceData landmarkDistanceData = new LandmarkDistanceData(
                buildLandmarkData(location),
                713.0f,
                30.0f,
                location
        );
        return new CommonSpotData(location, landmarkDistanceData, "https://www.jalan.net/kankou/spt_01204cc3310040217/");
    }

    private LandmarkData buildLandmarkData(Location location) {
        return LandmarkData.builder()
                .putName("旭川市旭山動物園")
                .putReadName(null)
                .putLocation(location)
                .putArea(100)
                .putGenreId("")
                .putSubGenreId("")
                .putLandmarkId("https://www.jalan.net/kankou/spt_01204cc3310040217/")
                .putLandmarkDataType(LandmarkData.LandmakDataType.SH_SIGHTSEEING_SPOT)
                .putProvider("テストですの").build();
    }

    private Location createDebugLocation() {
        Location location = new Location("debug");
        location.setLatitude(43.7690564109);
        location.setLongitude(142.4796761485);
        return location;
    }

    @Override
    public String getTitle() {
        return "有名スポット";
    }

    @Override
    public String getKey() {
        return "FamousSpot";
    }

    @Override
    public void showDialog() {
        // Checked first, so no spot data is written when the item cannot launch.
        if(!checkLaunchConditions()){
            getStore().setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        CommonSpotData spotData=buildSpotData(createDebugLocation());
        // The record is saved before the priority changes.
        AppPreferences.getInstance().putObject("FamousSpotDataKey", spotData);
        getStore().setPriority(SpeechPriority.HIGH);
    }
}
