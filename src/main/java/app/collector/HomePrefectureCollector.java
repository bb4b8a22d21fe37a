/*
 * Publishes the prefecture name and code of the saved home location. It reads the home record from
 * HomesDao and looks its location up with CityCodeExplorer.
 */
package app.collector;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import app.citycode.CityCodeExplorer;
import app.db.HomesDao;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

public class HomePrefectureCollector extends AbstractDataCollector {

    private Context context;

    public HomePrefectureCollector(Context context) {
        this.context = context;
        addVariable(ValueType.String, "HomePrefecture");
        addVariable(ValueType.String, "HomePrefectureCode");
    }

    @Override
    void loadVariable(String name, String... option) {
        // Both variables are filled together, whichever of the two was requested; any other name
        // is ignored.
        if (!TextUtils.equals("HomePrefecture", name) && !TextUtils.equals("HomePrefectureCode", name)) {
            return;
        }

        LandmarkData landmarkData = HomesDao.getHomeRecord(context);

        String prefName = null;
        String prefCode = null;


        if (landmarkData != null) {
            Location location = landmarkData.getLocation();

            CityCodeData cityCode = CityCodeExplorer.getInstance(context).lookupCityOrNull(location);
            if (cityCode != null) {
                prefName = cityCode.getPrefName();
                prefCode = cityCode.getPrefCode();
            }
        }
        // Both values stay null when there is no home record or no city is found for its location.
        putString("HomePrefecture", prefName, option);
        putString("HomePrefectureCode", prefCode, option);
    }
}
