/*
 * Stores a drop-off station record holding one station under "StationDataKey", then confirms with
 * a toast.
 */
package app.debug2;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import station.StationData;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;

import settings.AppPreferences;

public class StationDebugItem extends DebugItem {
    public StationDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "降車駅";
    }

    @Override
    public String getKey() {
        return "Station";
    }

    @Override
    public void showDialog() {
        // デバッグステーション
        List<LandmarkDistanceData> stationPoints = new ArrayList<>();
        // Both Location objects here get no coordinates, so they keep Location's defaults. The
        // station's own position is passed to createStationData as latitude and longitude instead.
        Location stationLocation = new Location("Debug");
        LandmarkStationData stationData = LandmarkStationData.createStationData("十和田南駅",
                "トワダミナミエキ",
                40.255949878,
                140.7706154248,
                100,
                "55412501",
                "3",
                "地方交通線",
                "ＪＲ"
        );
        float distance = 123;
        float heuristicScore = 100;
        // The list holds only this one entry, built from the fixed distance and heuristicScore, so
        // StationData receives a single candidate station.
        stationPoints.add(new LandmarkDistanceData(stationData, distance, heuristicScore, stationLocation));
        Location currentLocation = new Location("Debug");
        StationData staData = new StationData(currentLocation, stationPoints);

        AppPreferences.getInstance().putObject("StationDataKey", staData);
        Toast.makeText(getContext(), "降車駅情報をセットしました", Toast.LENGTH_SHORT).show();
    }
}
