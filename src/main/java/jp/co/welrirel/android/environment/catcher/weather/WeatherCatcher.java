/*
 * Connects a weather crawler to the catcher framework. onCatcherStart restores the last active
 * character and starts the crawler for it, onCommand passes on partial mode, character changes and
 * fetch requests, and onUpdated turns each crawler update into a "Weather" event built from the
 * stored forecasts. The character is kept in a field and in SharedDataStore, so a restarted
 * catcher resumes with the same area. Listeners waiting on a request share one list guarded by its
 * own lock, and each update calls and removes them.
 */
package jp.co.welrirel.android.environment.catcher.weather;

import app.db.SharedDataStore;
import app.db.WeatherDao;

import app.environment.listener.KeyListener;

import app.device2.Logger2;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.WeatherData;

/**
 * 天気センサー。
 * Runs the WNI weather crawler for the active character and sends a "Weather" event with today's
 * and tomorrow's stored forecast each time the crawler has updated the data. Requests (from
 * WeatherDataIf and WeatherPlanner) may carry ListenerToNotify, which is told once the next
 * update has arrived.
 */
public class WeatherCatcher extends AbstractCatcher implements AbstractCrawler.CatcherListener {

    private static final String KEY_CHARACTER = "last_weather_char";

    /**
     * Created in onCatcherStart; onCommand and onCatcherStop use it, so they depend on the catcher
     * having been started first.
     */
    private WeatherCrawler crawler;
    private String character;
    /**
     * Holds KeyListener objects and keeps duplicates, so a listener passed in two requests before
     * one update is called twice.
     */
    private final List listenersToNotify = new ArrayList();

    public static String getCatcherName() {
        return "Weather";
    }

    @Override
    protected int onCatcherStart() {
        character = SharedDataStore.getString(getContext(), KEY_CHARACTER, null);
        crawler = new WeatherCrawler(getContext().getApplicationContext(), this, character);
        crawler.onStart();
        return super.onCatcherStart();
    }

    @Override
    protected int onCatcherStop() {
        crawler.onStop();
        return super.onCatcherStop();
    }

    @Override
    public int onCommand(String command, Bundle bundle) {
        if (bundle == null) {
            return super.onCommand(command, bundle);
        }
        // A true partial mode disables the crawler; an absent key leaves the crawler's state
        // unchanged.
        if (bundle.containsKey("IsPartialMode")) {
            crawler.setEnabled(!bundle.getBoolean("IsPartialMode"));
        }
        String newCharacter = bundle.getString("ActiveCharacter");
        // Only a real change is stored and passed to setArea, but any non-null character, even the
        // same one, still triggers the request below.
        if (newCharacter != null && !newCharacter.equals(character)) {
            character = newCharacter;
            SharedDataStore.putString(getContext(), KEY_CHARACTER, character);
            crawler.setArea(character);
        }
        Serializable listeners = bundle.getSerializable("ListenerToNotify");
        if (listeners instanceof KeyListener[]) {
            synchronized (listenersToNotify) {
                for (KeyListener listener : (KeyListener[]) listeners) {
                    listenersToNotify.add(listener);
                }
            }
        }
        // A new character or an explicit request fetches at once when the stored data is old.
        if (newCharacter != null || bundle.containsKey("Location")) {
            Logger2.debug("WeatherCatcher", "request from " + command);
            crawler.onUserRequest();
        }
        return 0;
    }

    @Override
    public void onUpdated(AbstractCrawler updated) {
        Bundle info = new Bundle();
        // Day offsets 0 and 1 select today and tomorrow; a missing day leaves its keys out of the
        // bundle, while LastUpdate is always set.
        WeatherData today = WeatherDao.getDailyWeather(getContext(), 0, null, character);
        if (today != null) {
            info.putInt("Weather", today.getWeatherCode());
            info.putFloat("MaxTemp", today.getMaxTemp());
            info.putFloat("MinTemp", today.getMinTemp());
            info.putInt("Pop", today.getRainProbability());
            info.putString("Locale", today.getLocale());
        }
        WeatherData tomorrow = WeatherDao.getDailyWeather(getContext(), 1, null, character);
        if (tomorrow != null) {
            info.putInt("WeatherTomorrow", tomorrow.getWeatherCode());
            info.putFloat("MaxTempTomorrow", tomorrow.getMaxTemp());
            info.putFloat("MinTempTomorrow", tomorrow.getMinTemp());
            info.putInt("PopTomorrow", tomorrow.getRainProbability());
        }
        info.putLong("LastUpdate", System.currentTimeMillis());
        dispatchEvent(getCatcherName(), info);

        // The list is copied and cleared under the lock and the listeners run outside it, so
        // requests that arrive meanwhile stay queued for the next update instead of being cleared
        // unnotified.
        Object[] waiting;
        synchronized (listenersToNotify) {
            waiting = listenersToNotify.toArray();
            listenersToNotify.clear();
        }
        for (Object listener : waiting) {
            ((KeyListener) listener).onKeyChanged(getCatcherName());
        }
    }
}
