/*
 * Debug action that plants a fixed nearby-store result in app preferences: it nests a landmark
 * inside a distance record inside a common spot record, stores the outer object under the
 * convenience store key, then shows a toast.
 */
package app.debug2;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import settings.AppPreferences;

public class ConvenienceStoreAction extends DebugItem {
    public ConvenienceStoreAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "近くのコンビニ";
    }

    @Override
    public String getKey() {
        return "ConvenienceStore";
    }

    @Override
    public void showDialog() {
        // Only a provider name is set, so latitude and longitude stay at the Location defaults of
        // 0.0; the spot record gets a second, separate Location built the same way.
        Location location = new Location("Debug");
        LandmarkData landmark = new LandmarkData("ローソン", "ローソン", location, 100, "2354", "653", "497461", LandmarkData.LandmakDataType.IPC_SPOT);
        LandmarkDistanceData distance = new LandmarkDistanceData(landmark, 123, 100, location);
        CommonSpotData data = new CommonSpotData(new Location("Debug"), distance, null);
        AppPreferences.getInstance().putObject("ConvenienceStoreDataKey", data);

        // テスト通知
        Toast.makeText(getContext(), "近くのコンビニ情報をセットしました", Toast.LENGTH_SHORT).show();
    }
}
