/*
 * Builds a fixed ATM spot record, stores it as a preference object under "AtmDataKey" and confirms
 * with a toast. No dialog is shown despite the method name.
 */
package app.debug2;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import settings.AppPreferences;

public class AtmDebugItem extends DebugItem {
    // ATMデバッグ用
    public AtmDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "ATM";
    }

    @Override
    public String getKey() {
        return "ATM";
    }

    @Override
    public void showDialog() {
        // One Location instance serves as the spot position, the landmark position and the
        // distance data's position, so all three carry the same coordinates.
        Location atmLocation = new Location("debug");
        atmLocation.setLatitude(36.5151352691);
        atmLocation.setLongitude(136.9027041558);

        // ATMデバッグデータを生成
        CommonSpotData data = (new CommonSpotData(
                atmLocation,
                new LandmarkDistanceData(
                        new LandmarkData(
                                "北陸銀行城端支店",
                                "ホクリクギンコウジョウハナシテン",
                                atmLocation,
                                50,
                                "2349",
                                "1186",
                                "430077",
                                LandmarkData.LandmakDataType.IPC_SPOT
                        ),
                        820,
                        30,
                        atmLocation),
                "http://www.google.co.jp/"));

        AppPreferences.getInstance().putObject("AtmDataKey", data);
        // The toast text is built from getTitle(), so changing the title also changes this
        // message.
        Toast.makeText(getContext(), getTitle()+"をセットしました", Toast.LENGTH_SHORT).show();
    }
}
