/*
 * Shows a month's total visit distance in kilometres together with its difference, both read as
 * metres from app preferences on each resume. The month shown depends on the hour of day. The same
 * strings feed both the RemoteViews and the text passed to setViews.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * 月間の訪問距離の合計を表示するガジェット
 */
public class MostFarVisitMonthGadget extends SupporterGadget {
    public MostFarVisitMonthGadget(Context context) {
        super(context);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 午前10時以降ならば当月、それ以前は先月
        Calendar now = Calendar.getInstance();
        int month;
        // Calendar.MONTH is zero-based, so adding 1 gives the current month's number, while the
        // raw value is the previous month's number. At 09:00 in March, MONTH is 2, so February is
        // shown. In January MONTH is 0, which becomes 12.
        if (now.get(Calendar.HOUR_OF_DAY) >= 10) {
            month = now.get(Calendar.MONTH) + 1;
        } else {
            month = now.get(Calendar.MONTH);
            if (month == 0) {
                month = 12;
            }
        }

        // データを取り出す
        AppPreferences p = AppPreferences.getInstance();
        double meters = p.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH");
        double diff = p.getDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_DIFF");

        // 表示内容を作る
        String main = Integer.toString((int) (meters / 1000.0)) + "km";
        String sub = getContext().getString(2131886994)
                + String.format("%+d", (int) (diff / 1000.0)) + "km";

        RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext(),
                "",
                Integer.toString(month) + getContext().getString(2131886743),
                null,
                main,
                "",
                sub
        );
        setViews(views,
                getContext().getString(2131886744),
                Integer.toString(month) + getContext().getString(2131886989) +
                        " " + main + " " + sub
        );
    }

    @Override
    protected int getIconResId() {
        return 2131231448;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_map.webp";
    }

    @Override
    public String getGadgetName() {
        return "MostFarVisitMonth";
    }
}
