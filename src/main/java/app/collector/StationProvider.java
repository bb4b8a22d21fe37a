/*
 * Supplies three station-name strings read from AppPreferences. GetoffStation resolves a stored
 * station ID to a landmark through LandmarkExplorer and takes its name, while the two estimated
 * values are copied directly from their own preference entries. Any other key leaves nothing
 * stored.
 */
package app.collector;

import android.content.Context;

import app.citycode.LandmarkExplorer;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import settings.AppPreferences;

/**
 * 降車駅に関する文字列型の変数プロバイダ。
 */
public class StationProvider extends AbstractDataCollector {
    private Context context;

    public StationProvider(Context context) {
        this.context = context;

        addVariable(ValueType.String, "GetoffStation");
        addVariable(ValueType.String, "EstimatedGetoffStation");
        addVariable(ValueType.String, "EstimatedGetoffStationDisplayName");
    }

    @Override
    void loadVariable(String key, String... dissmyWord) {
        AppPreferences preferences = AppPreferences.getInstance();
        if ("GetoffStation".equals(key)) {
            String id = preferences.getString("GetOffStationId");
            LandmarkData data = LandmarkExplorer.findStationById(context, id);
            // When no landmark is returned for the ID, the station name is null.
            String station = data != null ? data.getName() : null;
            // Unlike the other two keys, this one also passes dissmyWord on to putString.
            this.putString("GetoffStation", station, dissmyWord);
        } else if ("EstimatedGetoffStation".equals(key)) {
            String name = preferences.getString("KeyEstimatedGetOffStationReadName");
            this.putString("EstimatedGetoffStation", name);
        } else if ("EstimatedGetoffStationDisplayName".equals(key)) {
            String name = preferences.getString("KeyEstimatedGetOffStationName");
            this.putString("EstimatedGetoffStationDisplayName", name);
        }
    }
}
