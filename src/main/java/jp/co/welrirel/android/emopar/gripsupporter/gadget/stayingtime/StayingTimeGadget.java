/*
 * Shows how long the user has stayed since a start time saved in preferences, as a gadget card
 * plus two speech texts. onResume only pushes the bare widget layout with the label. The full card
 * is built later, when onActivate runs the parent's onActivate first and then
 * updateStayingTimeView. Elapsed time is recomputed from the current clock on each activation
 * rather than kept in a field.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.stayingtime;

import android.content.Context;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import settings.AppPreferences;

/**
 * 滞在時間ガジェット.
 */
public class StayingTimeGadget extends SupporterGadget {

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public StayingTimeGadget(final Context context) {
        super(context);
    }

    /**
     * 滞在時間表示を行う.
     */
    private void updateStayingTimeView() {
        // The stored value is treated as epoch milliseconds and feeds both the clock text and the
        // base of the elapsed time.
        long startTime = AppPreferences.getInstance().getLong("StayStartTimeKey");
        // 時刻
        DateFormat format = new SimpleDateFormat("H:mm", Locale.getDefault());
        String startTimeString = format.format(new Date(startTime));

        // 滞在時間
        long stayingTime = System.currentTimeMillis() - startTime;
        // Only the first four elements of the returned array are used, both on the card and in the
        // speech text, so the helper must return at least four.
        String[] stayString = FormatUtils.formatDuration(stayingTime, getContext());

        String stayingTimeLabel = getContext().getString(R.string.gadget_staying_time);
        RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(),
                "",
                stayingTimeLabel,
                null,
                stayString[0] + stayString[1] + stayString[2] + stayString[3],
                "",
                startTimeString + getContext().getString(R.string.time));

        // The speech text follows the card: the label first, then the duration followed by the
        // start clock time.
        String ttsText1 = stayingTimeLabel;
        String ttsText2 = stayString[0] + stayString[1] + stayString[2] + stayString[3]
                    + " " + startTimeString + getContext().getString(R.string.time);

        setViews(views, ttsText1, ttsText2);
    }

    @Override
    public void onResume() {
        // いったんクリアだけ行う。後ほど設定
        RemoteViews views = new RemoteViews(getContext().getPackageName(),
                R.layout.appwidget);

        // ガジェットのタイトル
        String stayingTimeLabel = getContext().getString(R.string.gadget_staying_time);

        setViews(views, stayingTimeLabel, "");
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // 設定
        updateStayingTimeView();
    }

    @Override
    public String getGadgetName() {
        return "StayTime";
    }

}
