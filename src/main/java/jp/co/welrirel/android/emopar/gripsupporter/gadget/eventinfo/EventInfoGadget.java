/*
 * Shows the stored event as a gadget. On resume it reads the event from the shared preferences
 * store and builds a view-action intent from the event's URL. It then turns the period start into
 * a "today", "tomorrow" or MM/dd(E) label. The label, place, name and provider fill an adaptive
 * remote view, and the label plus the name form the picker text passed to setViews. getIntent
 * returns the intent from the last resume that found data, so it stays null until one does.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.eventinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class EventInfoGadget extends SupporterGadget {

    private EventInfo2Data mEventInfo = null;
    private Intent mIntent;

    public EventInfoGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd(E)", Locale.getDefault());

        final EventInfo2Data info = (EventInfo2Data) AppPreferences.getInstance()
                .getData("EventInfoDataKey");
        // With no stored event, the earlier event, intent and views stay as they were.
        if (info == null) {
            return;
        }
        mEventInfo = info;
        mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEventInfo.getUrl()));

        final long period_start = mEventInfo.getPeriod_start();
        // The remaining time is measured to the start of the period.
        final long remain = period_start - System.currentTimeMillis();
        // Inclusive day count: the whole days between start and end, plus one. An end 36 hours
        // after the start gives 36/24 = 1, then 2 days, and an end equal to the start gives 1.
        final long duration = (mEventInfo.getPeriod_end() - period_start) / DateUtils.DAY_IN_MILLIS + 1;
        final Date dateStart = new Date(period_start);
        String strStart;
        // A period that started less than a day ago shows "today". One that starts within the next day
        // shows "tomorrow". Anything else shows the start date.
        if (remain <= 0L && remain > -DateUtils.DAY_IN_MILLIS) {
            strStart =  getContext().getString(R.string.grip_today);
        } else if (remain > 0L && remain < DateUtils.DAY_IN_MILLIS) {
            strStart =  getContext().getString(R.string.grip_tomorrow);
        } else {
            strStart = format.format(dateStart);
        }
        
        // Only periods of more than one day get the start/end suffix. A one-day period shows the
        // label alone.
        if (duration > 1) {
        	strStart += getContext().getString(R.string.EventInfo_FirstOfThreeLine_start_end); 
		}

        // The place must be non-null, since it is trimmed before use.
        final RemoteViews views = RemoteViewsProvider.createAdaptive(
                getContext(),
                strStart,                   //開始
                mEventInfo.getPlace().trim(),//会場
                null,
                mEventInfo.getName(),       //内容
                "",
                mEventInfo.getProvider());  //協賛社名

       //ピッカー表示を作成
        final String pickerText = strStart + " " + mEventInfo.getName();
        setViews(views, getContext().getString(R.string.GripMenu_Mode_EventInfo), pickerText);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_event.webp";
    }

    @Override
    protected String getBackgroundPath() {
        final String path = super.getBackgroundPath();
        // An empty background path becomes null, so callers see either null or a non-empty path.
        if( !TextUtils.isEmpty(path)) {
            return path;
        }
        return null;
    }

    @Override
    protected String getText() {
        return "infoposi";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.icon_wx;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public String getGadgetName() {
        return "EventInfo";
    }

}
