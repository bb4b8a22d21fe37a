/*
 * Debug menu that stores a fixed night-view spot under "NightViewDataKey" in AppPreferences and
 * confirms with a toast. No dialog is shown.
 */
package app.debug2;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import settings.AppPreferences;

/**
 * 夜景スポットデバッグダイアログ。
 */
public class NightViewMenu extends DebugItem {

    public NightViewMenu(Context context) {
        super(context);
    }


    @Override
    public String getTitle() {
        return "夜景スポット";
    }

    @Override
    public String getKey() {
        return "NightView";
    }

    @Override
    public void showDialog() {
        // Built with only a provider name, so its latitude and longitude keep the defaults of a
        // new Location.
        Location emopaLoc = new Location("Debug");

        LandmarkData lm = new LandmarkData(
                "海の見える丘公園",
                "ウミノミエルオカコウエン",
                emopaLoc,
                100,
                "2280",
                "1",
                "184352",
                LandmarkData.LandmakDataType.IPC_SPOT
        );
        LandmarkDistanceData ld = new LandmarkDistanceData(lm, 123, 100, emopaLoc);

        Location spotLoc = new Location("Debug");
        // A second, separate Location is used for the spot itself, and the URL argument is null.
        CommonSpotData spotData = new CommonSpotData(spotLoc, ld, null);

        AppPreferences.getInstance().putObject("NightViewDataKey", spotData);

        Toast.makeText(getContext(), "夜景スポット情報をセットしました", Toast.LENGTH_SHORT).show();
    }

}
