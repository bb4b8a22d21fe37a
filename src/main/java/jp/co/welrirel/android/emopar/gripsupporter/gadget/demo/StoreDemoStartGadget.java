/*
 * On resume, shows the stored demo comment as the body of a titled view, with the weather label as
 * title, over the normal full-screen wallpaper. The other demo gadgets extend it and override
 * onResume, the wallpaper path or the name to vary the demo.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.demo;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class StoreDemoStartGadget extends SupporterGadget {

  public StoreDemoStartGadget(Context context) {
    super(context);
  }

  @Override
  public void onResume() {
    String dialog_text = AppPreferences.getInstance().getString("DemoCommentKey");
    RemoteViews rv = RemoteViewsProvider.createTitled(getContext(),
        null,
        null,
        null,
        null,
        dialog_text);
    String titleStr = getContext().getString(R.string.label_weather);
    setViews(rv, titleStr, dialog_text);
  }

  @Override
  protected String getFullScreenWallpaper() {
    return "fullscreen/fullscreen_wallpaper_normal.webp";
  }

  @Override
  public String getGadgetName() {
    return "StoreDemoStart";
  }
}
