/*
 * Shows a news record prepared for reading aloud, reusing NewsGadget's display and intent logic
 * but reading its own preference key. Two static tables map the record's category to a full-screen
 * wallpaper path and an icon resource. Each getter reloads the record from preferences, so it
 * follows whatever record is stored at call time. With no record, the wallpaper and background are
 * null and the icon is a fixed fallback.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import app.db.ImageStore;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.ContentsImage;
import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * 読み上げ用ニュースを表示するガジェット
 */
public class NewsSpeakGadget extends NewsGadget {
    public NewsSpeakGadget(Context context) {
        super(context);
    }

    /**
     * Both tables hold the same twelve category names. They are raw maps, so callers cast values
     * back to String and Integer.
     */
    public static final HashMap categoryWallpapers = new HashMap();

    private static final HashMap categoryIconResIds = new HashMap();
    static {
        categoryWallpapers.put("DOMESTIC", "fullscreen_news/fullscreen_wallpaper_news_domestic.webp");
        categoryWallpapers.put("INTERNATIONAL", "fullscreen_news/fullscreen_wallpaper_news_international.webp");
        categoryWallpapers.put("ECONOMY", "fullscreen_news/fullscreen_wallpaper_news_economy.webp");
        categoryWallpapers.put("IT", "fullscreen_news/fullscreen_wallpaper_news_it.webp");
        categoryWallpapers.put("FOOTBALL", "fullscreen_news/fullscreen_wallpaper_news_football.webp");
        categoryWallpapers.put("BASEBALL", "fullscreen_news/fullscreen_wallpaper_news_baseball.webp");
        categoryWallpapers.put("GOLF", "fullscreen_news/fullscreen_wallpaper_news_golf.webp");
        categoryWallpapers.put("TENNIS", "fullscreen_news/fullscreen_wallpaper_news_tennis.webp");
        categoryWallpapers.put("ENTERTAINMENT", "fullscreen_news/fullscreen_wallpaper_news_entertainment.webp");
        categoryWallpapers.put("GOURMET", "fullscreen_news/fullscreen_wallpaper_news_gourmet.webp");
        categoryWallpapers.put("LOVE", "fullscreen_news/fullscreen_wallpaper_news_love.webp");
        categoryWallpapers.put("TREND", "fullscreen_news/fullscreen_wallpaper_news_trend.webp");

        categoryIconResIds.put("DOMESTIC", 2131231449);
        categoryIconResIds.put("INTERNATIONAL", 2131231461);
        categoryIconResIds.put("ECONOMY", 2131231450);
        categoryIconResIds.put("IT", 2131231462);
        categoryIconResIds.put("FOOTBALL", 2131231455);
        categoryIconResIds.put("BASEBALL", 2131231447);
        categoryIconResIds.put("GOLF", 2131231457);
        categoryIconResIds.put("TENNIS", 2131231469);
        categoryIconResIds.put("ENTERTAINMENT", 2131231451);
        categoryIconResIds.put("GOURMET", 2131231458);
        categoryIconResIds.put("LOVE", 2131231463);
        categoryIconResIds.put("TREND", 2131231471);
    }

    @Override
    protected NewsRecord loadRecord() {
        // Unlike the base method, this does not set NewsShownKey.
        AppPreferences p = AppPreferences.getInstance();
        return (NewsRecord) p.getObject("NewsSpeakRecordKey");
    }

    @Override
    protected String getTitleText(NewsRecord record) {
        // 読み上げ用要約があれば短いタイトル、なければ全タイトル
        if(record.hasSpeakSummary()) {
            return record.getShortTitle();
        }
        return record.getTitle();
    }

    @Override
    protected String getFullScreenWallpaper() {
        // Reloads the record rather than using the one read by onResume, so a record stored since
        // then is picked up.
        NewsRecord record = loadRecord();
        if(record == null) {
            return null;
        }
        // Returns null for a category missing from the table.
        return (String) categoryWallpapers.get(record.getCategory());
    }

    @Override
    protected String getBackgroundPath() {
        // A path from the superclass takes priority; only a null or empty one triggers the image
        // lookup below.
        String path = super.getBackgroundPath();
        if(!TextUtils.isEmpty(path)) {
            return path;
        }
        // Falls back to an image file stored for this record's id under the "news" category. The
        // directory path and file name are joined directly with no separator added, and a missing
        // file name gives null.
        NewsRecord newsRecord = loadRecord();
        if(newsRecord == null) {
            return null;
        }
        // 画像ファイル名取得
        String fileName = ImageStore.getImageFileNameByCategory(getContext(),
                newsRecord.getId(), "news");
        // パス生成して返す
        return (fileName != null) ? ContentsImage.getBackgroundDirPath(getContext()) + fileName : null;
    }

    @Override
    protected int getIconResId() {
        NewsRecord record = loadRecord();
        if(record == null) {
            return 2131231870;
        }
        // A category that is not a key of categoryIconResIds gets the same icon as no record.
        Integer resId = (Integer) categoryIconResIds.get(record.getCategory());
        return (resId != null) ? resId : 2131231870;
    }

    @Override
    public String getGadgetName() {
        return "NewsSpeak";
    }
}
