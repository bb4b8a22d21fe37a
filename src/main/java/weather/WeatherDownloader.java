package weather;

import app.device2.LorroDorManager;
import app.environment.listener.KeyListener;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Asks the weather catcher for a download, as WeatherDataIf does for the planners: a "Weather"
 * event that carries the area, the character whose forecast is wanted and, when given, the
 * location. The listener is told once the catcher has stored the new data.
 */
public class WeatherDownloader {

    private final Context context;
    private final KeyListener listener;

    public WeatherDownloader(Context context, KeyListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void download(String area, String character) {
        download(null, area, character);
    }

    public void download(Location location, String area, String character) {
        Bundle data = new Bundle();
        if (location != null) {
            data.putParcelable("Location", location);
        }
        data.putString("AREA", area);
        data.putString("ActiveCharacter", character);
        data.putBoolean("DownloadAsync", true);
        if (listener != null) {
            data.putSerializable("ListenerToNotify", new KeyListener[] { listener });
        }
        LorroDorManager.getInstance(context).sendEvent("Weather", "WeatherDownloader", data);
    }
}
