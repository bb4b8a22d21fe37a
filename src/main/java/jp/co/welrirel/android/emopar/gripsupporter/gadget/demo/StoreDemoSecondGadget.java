/*
 * Chooses the demo card layout and full-screen wallpaper from phrases in the stored demo comment.
 * onResume sets the path that getFullScreenWallpaper later returns.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.demo;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class StoreDemoSecondGadget extends StoreDemoStartGadget {

  /**
   * Stays null until the first onResume, so the wallpaper getter returns null before then.
   */
  private String backgroundPath = null;

  public StoreDemoSecondGadget(Context context) {
    super(context);
  }

  @Override
  public void onResume() {
    String dialog = AppPreferences.getInstance().getString("DemoCommentKey");

    // Reset on every resume, so a wallpaper chosen for an earlier comment does not carry over when
    // no phrase matches.
    backgroundPath = "fullscreen/fullscreen_wallpaper_normal.webp";
    RemoteViews rv;

    // The phrases are checked in order and the first match wins, so a comment containing both gets
    // the centered image-only layout and the news wallpaper.
    if (dialog.contains("あなたを見つけます")) {
      rv = RemoteViewsProvider.createImageOnlyCentered(getContext(),
          null,
          dialog,
          null,
          null,
          false);
      backgroundPath = "fullscreen_news/fullscreen_wallpaper_news_domestic.webp";
    }
    else if (dialog.contains("回る充電台")) {
      String tabStr = "検索急上昇ワード";
      rv = RemoteViewsProvider.createTitled(getContext(),
          null,
          null,
          tabStr,
          null,
          dialog);
      backgroundPath = "fullscreen/fullscreen_wallpaper_hot.webp";
    }
    else {
      rv = RemoteViewsProvider.createTitled(getContext(),
          null,
          null,
          null,
          null,
          dialog);
    }

    setViews(rv, getContext().getString(R.string.label_weather), dialog);
  }

  @Override
  protected String getFullScreenWallpaper() {
    return backgroundPath;
  }

  @Override
  public String getGadgetName() {
    return "StoreDemoSecond";
  }
}
