/*
 * Shows a cinema-ranking entry read from AppPreferences under "cinemaRankingDataKey" as an image
 * card with its title and a time text, and opens the entry's URL when tapped. onResume builds the
 * card and the view Intent together, and getIntent returns that Intent, so it is null until an
 * onResume has found data and keeps the last one if the data later disappears.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.cinemaranking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CinemaData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class CinemaRankingGadget extends SupporterGadget {

    private Intent detailIntent;

    public CinemaRankingGadget(Context context) {
        super(context);
    }

    /*
     * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#onResume()
     */
    @Override
    public void onResume() {

        Context context = getContext();

        CinemaData inData = (CinemaData) AppPreferences.getInstance().getData("cinemaRankingDataKey");
        // With no stored data nothing is updated, leaving any earlier views and Intent in place.
        if (inData != null) {
            Calendar cal = Calendar.getInstance();
            String starttime = "";
            if (inData.getScheduleFlg()) {
                // スケジュール設定しているフラグがtrueの場合は上映開始時間を表示
                SimpleDateFormat sdf = new SimpleDateFormat(context.getString(2131886723), Locale.getDefault());
                // 上映開始時間取得
                long startTime = inData.getStarttime();
                cal.setTimeInMillis(startTime);
                Date date = cal.getTime();
                starttime = sdf.format(date);
            } else {
                // falseの場合は上映時間を表示
                int remTime = inData.getScreenTime();
                // A screen time of zero or less leaves the time text empty, so only the label is
                // shown.
                if (remTime > 0) {
                    starttime = context.getString(2131886724, remTime);
                }
            }
            // A full-width space separates the label from the time in the card description.
            String description = context.getString(2131886725) + "　"
            + starttime;
            String title = inData.getTitle();
            RemoteViews views = RemoteViewsProvider.createImageOnly(getContext(), null, title, description, null);

            detailIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(inData.getUrl()));
            // Unlike the card description, the setViews subtitle joins label and title with no
            // separator and puts the time after a full-width space.
            setViews(views, context.getString(2131886722),
            		context.getString(2131886725) + inData.getTitle() + "　" + starttime);
        }
    }

    @Override
    protected String getFullScreenWallpaper() {
    	return "fullscreen/fullscreen_wallpaper_movie.webp";
    }

    @Override
    protected String getText() {
        return "infoposi";
    }

    @Override
    protected int getIconResId() {
        return 2131231465;
    }

    @Override
    public Intent getIntent() {
        return detailIntent;
    }

    @Override
    public String getGadgetName() {
        return "CinemaRanking";
    }
}
