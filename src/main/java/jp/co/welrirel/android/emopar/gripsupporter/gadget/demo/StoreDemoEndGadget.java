/*
 * Reuses the start demo gadget's behaviour, overriding only the gadget name and the wallpaper
 * path, which here is the same normal wallpaper.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.demo;

import android.content.Context;

public class StoreDemoEndGadget extends StoreDemoStartGadget {

  public StoreDemoEndGadget(Context context) {
    super(context);
  }

  @Override
  protected String getFullScreenWallpaper() {
    return "fullscreen/fullscreen_wallpaper_normal.webp";
  }

  @Override
  public String getGadgetName() {
    return "StoreDemoEnd";
  }
}
