/*
 * Shows how many times the user has visited a landmark stored in preferences, adding the last
 * visit date when the gap since that visit is long enough. It pushes its card through updateViews
 * and passes no speech text.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.visitcount;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import landmark.LandmarkRecord;
import settings.AppPreferences;

/**
 * アクセス回数カウンター.
 */
public class VisitCounterGadget extends SupporterGadget {

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public VisitCounterGadget(final Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        // ランドマークデータ
        LandmarkRecord record =
                (LandmarkRecord) AppPreferences.getInstance().getObject("VisitCounterDataKey");
        // The record's kind value serves as the visit count shown between the two counter strings.
        int count = record.getKind();

        String time = "";
        String lastTime = "";
        // 回数が10000未満、前回日時があり、かつ前回から３週間以上たっている場合のみ
        // 表示する
        if ((count < 10000) && (record.getEndTime() != 0)
                && ((record.getStartTime() - record.getEndTime()) > (7 * 3 * 24 * 60 * 60 * 1000))) {
            time = " " + getContext().getString(R.string.last_time);
            // Android's DateFormat renders year/month/day with unpadded month and day, placed
            // after the last time label.
            lastTime = (String) DateFormat.format("yyyy/M/d", record.getEndTime());
        }

        RemoteViews views =
                RemoteViewsProvider.createImageOnly(getContext(),
                        null,
                        record.getLandmark().getName(),
                        getContext().getString(
                                R.string.visit_counter_gadget_visit)
                                + count
                                + getContext().getString(
                                        R.string.visit_counter_gadget_kaime),
                        time + lastTime);

        updateViews(views);
    }

    @Override
    public String getGadgetName() {
        return "VisitCount";
    }

}
