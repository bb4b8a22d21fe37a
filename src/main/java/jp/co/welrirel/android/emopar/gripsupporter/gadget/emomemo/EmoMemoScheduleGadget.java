/*
 * Shows the memo stored under EmoMemoDisplayDataKey as a schedule card and opens its calendar
 * event on tap. Each onResume reloads both the memo and the event id from AppPreferences, so
 * getIntent reflects the values read at the last resume.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.RemoteViews;

import app.memo.MemoData;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import settings.AppPreferences;

/**
 * エモメモスケジュールウィジット。
 *
 */
public class EmoMemoScheduleGadget extends SupporterGadget {

    /**
     * Stays -1 until the first load. getIntent treats any value of 0 or below as no event.
     */
    private long eventId = -1;

    /**
     * コンストラクター
     * @param context コンテキスト。
     */
    public EmoMemoScheduleGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        loadEvent();
    }

    /**
     * イベント情報を読み込み、ウィジットに反映する。
     */
    private void loadEvent() {
        AppPreferences prefs = AppPreferences.getInstance(); 
        MemoData memoData = (MemoData)prefs.getObject("EmoMemoDisplayDataKey");
        eventId = prefs.getLong("EmoMemoCalendarEventId");
        // A missing memo makes the creator return null, which is passed straight to updateViews.
        RemoteViews rv = MemoGadgetRemoteViewsCreator.createRemoteViews(getContext(), memoData, System.currentTimeMillis());
        updateViews(rv);
    }

    @Override
    protected String getText() {
        return "normal";
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        // Only a positive id opens that event. Otherwise the calendar app's main activity is
        // started by explicit class name in a new task.
        if (eventId > 0) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            intent.setAction(Intent.ACTION_VIEW).setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.google.android.calendar",
                    "com.android.calendar.AllInOneActivity");
        }
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "EmoMemoSchedule";
    }
}
