/*
 * Turns a "Weather" change into a list of WeatherData for a ListUpdateListener, along with the
 * last update time. Today's forecast is the first entry. A second entry for tomorrow is added only
 * when "WeatherTomorrow" is present. A null bundle yields a null list and a last update of -1.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.ListUpdateListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.os.Bundle;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.WeatherData;

public class WeatherChangeHelper extends BaseChangeHelper {
    @Override
    public String getChangeName() {
        return "Weather";
    }

    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        ArrayList<WeatherData> list = null;
        // -1 marks that no bundle arrived. With a bundle, a missing "LastUpdate" gives 0 instead.
        long lastUpdate = -1;

        // 空の場合はnullを返す
        if (bundle != null) {
            list = new ArrayList<>();

            // Today's fields read as 0, 0.0f or null when their keys are missing, since no
            // defaults are given.
            WeatherData today = new WeatherData();
            today.setWeatherCode(
                    bundle.getInt("Weather")
            );
            today.setMaxTemp(
                    bundle.getFloat("MaxTemp")
            );
            today.setMinTemp(
                    bundle.getFloat("MinTemp")
            );
            today.setRainProbability(
                    bundle.getInt("Pop")
            );
            today.setLocale(
                    bundle.getString("Locale")
            );
            list.add(today);

            // Only "WeatherTomorrow" decides whether tomorrow is added. The other tomorrow keys
            // fall back to 0 when absent, so a two-entry list can hold a partly zero-filled second
            // entry.
            if(bundle.containsKey("WeatherTomorrow")) {
                WeatherData tomorrow = new WeatherData();
                tomorrow.setWeatherCode(
                        bundle.getInt("WeatherTomorrow")
                );
                tomorrow.setMaxTemp(
                        bundle.getFloat("MaxTempTomorrow")
                );
                tomorrow.setMinTemp(
                        bundle.getFloat("MinTempTomorrow")
                );
                tomorrow.setRainProbability(
                        bundle.getInt("PopTomorrow")
                );
                // Both entries take the same "Locale" value.
                tomorrow.setLocale(
                        bundle.getString("Locale")
                );
                list.add(tomorrow);
            }

            lastUpdate = bundle.getLong("LastUpdate");
        }
        ((ListUpdateListener) l).onListUpdated(list, lastUpdate);
    }
}
