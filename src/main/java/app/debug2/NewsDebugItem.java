/*
 * Stores a fixed sample news record under "NewsRecordKey" with "NewsShownKey" set to false, then
 * confirms with a toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

public class NewsDebugItem extends DebugItem {
    public NewsDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "ニュース（表示のみ）";
    }

    @Override
    public String getKey() {
        return "News";
    }

    @Override
    public void showDialog() {


        // ニュース
        NewsRecord newsRecord = newNewsData();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putObject("NewsRecordKey", newsRecord);
        // Writing false next to the record pairs the new sample with an unset shown flag, even if
        // an earlier record left the flag true.
        prefs.putBoolean("NewsShownKey", false);

        Toast.makeText(getContext(), "ニュース（表示のみ）情報をセットしました", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new record on each call. The timestamp argument is now minus 3600000 ms, so the
     * item is always one hour old when stored.
     */
    static private NewsRecord newNewsData(){

        NewsRecord newsRecord = new NewsRecord(
                "0",
                "おかずクラブ＆ピスタチオと生バトル！",
                "13",
                "http://www.news-site.example/",
                "オカズクラブ",
                "おかずクラブ",
                "ピスタチオ",
                "ピスタチオ",
                "おかずクラブ＆ピスタチオと生バトル！",
                null,
                System.currentTimeMillis()-3600000,
                0,
                "",
                0,
                -1,
                "テストニュース",
                "おかずクラブ＆ピスタチオ",
                "",
                5
        );

        return newsRecord;
    }
}
