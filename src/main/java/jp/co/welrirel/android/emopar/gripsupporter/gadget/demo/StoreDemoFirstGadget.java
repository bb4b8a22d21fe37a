/*
 * Shows a fixed sample weather card for Tokyo in the store demo, with the stored demo comment as
 * its dialogue text. Unlike the start gadget, it is transparent and compact and uses the sunny
 * icon and wallpaper.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.demo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class StoreDemoFirstGadget extends StoreDemoStartGadget {

  public StoreDemoFirstGadget(Context context) {
    super(context);
  }

  @Override
  public void onResume() {
    // 東京 天気
    String dialog = AppPreferences.getInstance().getString("DemoCommentKey");
    String lowestTempStr = "16℃";
    // Builds the high/low text "24℃ / 16℃ " with a trailing space; the current-temperature slot is
    // left empty and rain is fixed at 0%.
    String weatherStr = "24℃ / " + lowestTempStr + " ";
    String tmpStr = "";
    String rainStr = "0%";

    // The white logo bitmap is decoded from resources again on every resume.
    RemoteViews rv = RemoteViewsProvider.createDoubleForced(getContext(),
        tmpStr,
        "東京",
        null,
        dialog,
        weatherStr,
        BitmapFactory.decodeResource(getContext().getResources(),
            R.drawable.logo_white),
        rainStr);

    setViews(rv, getContext().getString(R.string.label_weather), dialog);
  }

  @Override
  protected int getIconResId() {
    return R.drawable.weather_animation_forecast_sunny_secondary;
  }

  @Override
  protected boolean isTransparent() {
    return true;
  }

  @Override
  protected String getFullScreenWallpaper() {
    return "fullscreen/fullscreen_wallpaper_sunny.webp";
  }

  @Override
  public String getGadgetName() {
    return "StoreDemoFirst";
  }

  @Override
  protected boolean isCompact() {
    return true;
  }
}
