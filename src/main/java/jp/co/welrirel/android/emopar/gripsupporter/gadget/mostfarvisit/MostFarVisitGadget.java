/*
 * Shows the farthest place visited, reading a precomputed result from app preferences on each
 * resume and turning it into RemoteViews plus a map intent. The "Distance" type shows a formatted
 * distance with a period note. The four direction types instead look up the prefecture and city
 * for the stored coordinates and label the direction. getIntent returns the intent built there, so
 * it is null until onResume has run once.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Locale;

import app.citycode.CityCodeExplorer;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.CityCodeData;

import settings.AppPreferences;

/**
 * 最も遠くに訪れた場所を表示するガジェット
 */
public class MostFarVisitGadget extends SupporterGadget {

    private Intent intent;

    public MostFarVisitGadget(Context context) {
        super(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences p = AppPreferences.getInstance();
        String rangeName = p.getString("MostFarVisit_PERIOD");
        String typeName = p.getString("MostFarVisit_TYPE");
        // Stored as a double and narrowed to float for FormatUtils.formatDistance.
        float value = (float) p.getDouble("MostFarVisit_VALUE");
        double lat = p.getDouble("MostFarVisit_LATITUDE");
        double lng = p.getDouble("MostFarVisit_LONGITUDE");
        long timeSpan = p.getLong("MostFarVisit_TIMESTAMP_DIFF");

        // 期間設定
        String span = "";
        if (MostFarVisit.Period.ENTIRE.toString().equals(rangeName)) {
            span = getContext().getString(2131887044);
        }

        // 種別ごとの表示内容
        String description = "";
        String city = "";
        RemoteViews views;
        if ("Distance".equals(typeName)) {
            description = FormatUtils.formatDistance(getContext(), value);
            // An empty span means a period other than ENTIRE, which gets a fixed caption instead
            // of a day count.
            if (span.isEmpty()) {
                city = getContext().getString(2131886703);
            } else {
                // timeSpan is in milliseconds, so dividing by 86,400,000 and rounding gives whole
                // days. For example, 216,000,000 ms is 2.5 days, which rounds to 3.
                int time = (int) Math.round(timeSpan / (1000.0 * 60 * 60 * 24));
                // A result of 0 or 1 day leaves city empty, so no day count is shown.
                if (time > 1) {
                    city = time + getContext().getString(2131886700);
                }
            }
            views = RemoteViewsProvider.createCenteredViews(getContext(), span, "", null, description, "", city, true);
        } else {
            Location location = new Location("visit");
            location.setLatitude(lat);
            location.setLongitude(lng);
            // When the lookup finds no city, description stays empty and only the direction label
            // carries text.
            CityCodeData cityCodeData = CityCodeExplorer.getInstance(getContext()).lookupCityOrNull(location);
            if (cityCodeData != null) {
                description = cityCodeData.getPrefName() + cityCodeData.getCityName();
            }
            // Any type other than the four direction codes leaves city empty.
            switch (typeName) {
                case "Dir-e":
                    city = getContext().getString(2131886632);
                    break;
                case "Dir-w":
                    city = getContext().getString(2131888303);
                    break;
                case "Dir-s":
                    city = getContext().getString(2131887966);
                    break;
                case "Dir-n":
                    city = getContext().getString(2131887057);
                    break;
            }
            views = RemoteViewsProvider.createTitled(getContext(), null, span, "", city, description);
        }

        // Rebuilt on every resume, so getIntent reflects the coordinates read this time.
        this.intent = buildMapIntent(lat, lng);
        String shortSpeaktext = "";
        setViews(views, shortSpeaktext, description + " " + city);
    }

    private Intent buildMapIntent(double lat, double lng){
        // Locale.US keeps a dot as the decimal separator in all four numbers, whatever the device
        // locale. %.6f writes six decimals, so 35.6812 becomes 35.681200. The q part repeats the
        // point with a fixed label in parentheses.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US,
                        "geo:%.6f,%.6f?q=%.6f,%.6f(「ここに行きました」)",
                        lat, lng, lat, lng)));

        // NEW_TASK lets the intent start an activity from a non-activity context. CLEAR_TASK
        // clears any existing task of the target activity before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected int getIconResId() {
        return 2131231448;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_map.webp";
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "MostFarVisit";
    }
}
