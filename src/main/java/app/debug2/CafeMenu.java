/*
 * Debug menu that stores a fixed cafe spot so the cafe speech can be tried. If launch conditions
 * fail, showDialog stops and sets INVISIBLE priority. Otherwise it builds a landmark at a fixed
 * location and stores it under "KeyNearestCafe", together with the chain name looked up from its
 * sub-genre. It then either asks for a screen-off wait or just reports success, depending on
 * device support.
 */
package app.debug2;

import app.model.SpeechPriority;

import app.citycode.LandmarkExplorer;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.device.DeviceCapabilities;

import settings.AppPreferences;

/**
 * カフェデバッグメニュー。
 */
public class CafeMenu extends DebugItem {


    public CafeMenu(Context context) {
        super(context);
    }



    @Override
    public String getTitle() {
        return "カフェ";
    }

    @Override
    public String getKey() {
        return "Cafe";
    }

    @Override
    public void showDialog() {
        // When checkLaunchConditions rejects, nothing is stored and only the store's priority
        // changes, to INVISIBLE.
        if (checkLaunchConditions() == false){
            getStore().setPriority(SpeechPriority.INVISIBLE);
            return;
        }// if

        Location location = new Location("debug");
        location.setLatitude(30);
        location.setLongitude(130);

        LandmarkData landmark = new LandmarkData("スターバックスコーヒーららぽーと横浜店",
                "スターバックスコーヒーララポートヨコハマテン",
                location,
                50,
                "2356",
                "71",
                "567034",
                LandmarkData.LandmakDataType.IPC_SPOT
        );

        // The same location object serves as both the landmark's position and the reference point
        // of the distance data.
        LandmarkDistanceData distanceData = new LandmarkDistanceData(landmark, 200.0f, 30.0f, location);
        CommonSpotData data = new CommonSpotData(location, distanceData, "http://www.google.co.jp/");

        AppPreferences ap = AppPreferences.getInstance();

        ap.putObject("KeyNearestCafe", data);

        // The chain name comes from the sub-genre id of the data just built, so changing the
        // landmark fields above changes the stored name.
        String chainName = LandmarkExplorer.findSubGenreName(getContext(), data.getCommonSpotData().getSubGenreId());
        ap.putString("KeyCafeChainName", chainName);

        if (DeviceCapabilities.isSupported()) {
            Toast.makeText(
                    getContext(),
                    "画面OFFしてください" + "\n" +
                            "5秒後に発動します",
                    Toast.LENGTH_SHORT
            ).show();

            // Supported devices get the screen-off prompt and a 5000 ms wake-lock call; other
            // devices only get a confirmation toast.
            acquireWakeLock(5000);
        } else {
            Toast.makeText(getContext(), getTitle() +  "をセットしました", Toast.LENGTH_SHORT).show();
        }//if
    }

}//class
