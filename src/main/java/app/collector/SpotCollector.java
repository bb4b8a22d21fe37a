/*
 * Answers spot variables from objects cached in AppPreferences under fixed keys, turning each into
 * an identifier or a display name. The famous, gourmet and night-view entries are CommonSpotData
 * holding a LandmarkData, the service-area entry is a LandmarkParcel, and the cafe name is a plain
 * string. A missing cached object yields null. Pairs of variables share a key; for example,
 * NightSpot takes the landmark id and NightView the reading name of the same night-view entry.
 */
package app.collector;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

import app.landmark.LandmarkParcel;
import settings.AppPreferences;

/**
 * 観光地情報取得
 *
 */
public class SpotCollector extends AbstractDataCollector {
    private Context context;

    public SpotCollector(final Context context) {
        this.context = context;

        addVariable(ValueType.String, "FamousSpotID");
        addVariable(ValueType.Boolean, "FamousSpotGenreID");
        addVariable(ValueType.String, "GourumetSpotID");
        addVariable(ValueType.String, "NightSpot");
        addVariable(ValueType.String, "ServiceArea");
        addVariable(ValueType.String, "GourumetSpot");

        addVariable(ValueType.String, "FamousSpot");
        addVariable(ValueType.String, "NightView");
        addVariable(ValueType.String, "NearCafeName");
    }

    /**
     * データ読み込みを行います。
     */
    @Override
    void loadVariable(final String pluginId, final String... opts) {
        final AppPreferences prefs = AppPreferences.getInstance();
        if (pluginId.equals("FamousSpotID")) {
            // Both the cached object and its inner LandmarkData are checked, so either one missing
            // yields a null id.
            final CommonSpotData spotData = (CommonSpotData) prefs.getObject("FamousSpotDataKey");
            String id = null;
            if (spotData != null) {
                final LandmarkData commonSpotData = spotData.getCommonSpotData();
                if (commonSpotData != null) {
                    id = commonSpotData.getLandmarkId();
                }
            }
            putString("FamousSpotID", id, opts);
        } else if (pluginId.equals("FamousSpotGenreID")) {
            // Always writes false, whatever is cached.
            putBoolean(pluginId, Boolean.FALSE, opts);
        } else if (pluginId.equals("GourumetSpotID")) {
            final CommonSpotData commonSpotData = (CommonSpotData) prefs.getObject("GourmetSpotPlannerDataKey");
            // Reads the same cached entry as GourumetSpot, but takes the landmark id instead of
            // the reading name.
            final String id = (commonSpotData != null) ? commonSpotData.getCommonSpotData().getLandmarkId() : null;
            putString("GourumetSpotID", id, opts);
        } else if (pluginId.equals("NightSpot")) {
            final CommonSpotData commonSpotData = (CommonSpotData) prefs.getObject("NightViewDataKey");
            final String id = (commonSpotData != null) ? commonSpotData.getCommonSpotData().getLandmarkId() : null;
            putString("NightSpot", id, opts);
        } else if (pluginId.equals("ServiceArea")) {
            final LandmarkParcel landmarkParcel = (LandmarkParcel) AppPreferences.getInstance().getObject("SAPADataKey");
            // The service-area value is the parcel's getText2 string.
            final String id = (landmarkParcel != null) ? landmarkParcel.getText2() : null;
            putString("ServiceArea", id, opts);
        } else if ("NearCafeName".equals(pluginId)) {
            final String cafeName = AppPreferences.getInstance().getString("KeyCafeChainName");
            putString("NearCafeName", cafeName, opts);
        } else if ("GourumetSpot".equals(pluginId)) {
            final CommonSpotData spotData = (CommonSpotData) prefs.getObject("GourmetSpotPlannerDataKey");
            final String name = (spotData != null) ? spotData.getCommonSpotData().getReadName() : null;
            putString("GourumetSpot", name, opts);
        } else if ("FamousSpot".equals(pluginId)) {
            final CommonSpotData spotData = (CommonSpotData) prefs.getObject("FamousSpotDataKey");
            final String name = (spotData != null) ? spotData.getCommonSpotData().getReadName() : null;
            // Falls back to the plain name only when a spot exists but has no reading name; with
            // no spot at all, null is written.
            if (name == null && spotData != null) {
                putString("FamousSpot", spotData.getCommonSpotData().getName(), opts);
            } else {
                putString("FamousSpot", name, opts);
            }
        } else if ("NightView".equals(pluginId)) {
            final CommonSpotData spotData = (CommonSpotData) prefs.getObject("NightViewDataKey");
            // Reads the same night-view entry as NightSpot, but writes the reading name with no
            // fallback to getName.
            final String name = (spotData != null) ? spotData.getCommonSpotData().getReadName() : null;
            putString("NightView", name, opts);
        }
    }

}
