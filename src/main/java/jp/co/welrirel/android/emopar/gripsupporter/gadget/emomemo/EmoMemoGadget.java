/*
 * Renders the memo gadget in one of several modes chosen by the stored integer EmoMemoGadgetType:
 * a titled message, a memo schedule card, an image with a message, or a permission-shortage image.
 * onResume builds the views and records the mode in viewType, which getFullScreenWallpaper reads
 * afterwards. getIntent reads the preference again on its own, so the tap target follows the
 * currently stored type even if it changed after the last onResume.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo;

import app.device2.LorroDorManager;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.RemoteViews;

import app.memo.CalendarHelper;
import app.memo.CalendarInfo;
import app.memo.MemoData;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

import androidx.core.content.ContextCompat;

public class EmoMemoGadget extends SupporterGadget {

    /**
     * -1 means no wallpaper, and only onResume moves it to 0 or 1.
     */
    private int viewType = -1;
    
    public EmoMemoGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        // Reset on every resume so that types 2 to 6 and unknown values give no wallpaper in
        // getFullScreenWallpaper.
        viewType = -1;
        RemoteViews views = null;
        // Any value outside 0 to 6 leaves views null, and that null is still passed to
        // updateViews.
        switch (AppPreferences.getInstance().getInt("EmoMemoGadgetType")) {
        case 0: {
            String title = AppPreferences.getInstance().getString("EmoMemoGadgetMessage");
            views = RemoteViewsProvider.createTitled(getContext(), null
                        , "", "", "エモパーメモ", title);
            viewType = 0;
            break;
        }
        case 1: {
            // Draws from the memo saved under MEMO_LISTEN_DATA. When that memo is absent, the
            // creator returns null and no card is built, but viewType still becomes 1.
            MemoData data = (MemoData)AppPreferences.getInstance().getObject("MEMO_LISTEN_DATA");
            views = MemoGadgetRemoteViewsCreator.createRemoteViews(getContext(), data, System.currentTimeMillis());
            viewType = 1;
            break;
        }
        // Types 2 to 5 share one image layout showing the stored message. They differ only in what
        // getIntent returns.
        case 2:
        case 3:
        case 4:
        case 5: {
            String title = AppPreferences.getInstance().getString("EmoMemoGadgetMessage");
            views = RemoteViewsProvider.createImage(getContext(), null, title, false);
            break;
        }
        case 6: {
            views = RemoteViewsProvider.createImage(getContext(), null
                        , getContext().getString(R.string.remoteviews_emomemo_permission_shortage), false);
            break;
        }
        default:
            break;
        }
        
        updateViews(views);
    
    }

    @Override
    protected String getFullScreenWallpaper() {
        switch (viewType) {
        case 0: {
            return "fullscreen/fullscreen_wallpaper_normal.webp";
        }
        case 1: {
            return "fullscreen/fullscreen_wallpaper_schedule.webp";
        }
        default:
            return null;
        }
    }
    
    @Override
    protected String getText() {
        return "normal";
    }
    
    @Override
    public Intent getIntent() {
        AppPreferences pref = AppPreferences.getInstance();
        LorroDorManager detectManager = LorroDorManager.getInstance(getContext());
        
        // Tap targets by type: 1 asks for a reply, 2 opens the stored calendar event, 3 opens memo
        // settings, and 5 opens the calendar provider's app details. Types 0, 4 and 6, any other
        // value, and any failed check below all end at the final null.
        switch (pref.getInt("EmoMemoGadgetType")) {
        case 1: {
            Intent intent = new Intent();
            intent.putExtra("EmoMemoReply", true);
            return intent;
        }
        case 3: {
            // Settings open only while the KEY_EMOMEMO_PREFER_ON flag is set. Otherwise control
            // breaks out and null is returned.
            if (detectManager.getBoolean("KEY_EMOMEMO_PREFER_ON", false)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from", DeckActivity2.class.getName());
                intent.setClassName("jp.co.welrirel.android.emopar",
                        "jp.co.welrirel.android.emopar.preference.SettingEmomemoActivity");
                return intent;
            } 
            break;
        }
        case 2: {
            // Opening the event needs three things: both calendar permissions granted, calendar
            // info reporting InternalStorage, and a non-negative stored event id.
            if (ContextCompat.checkSelfPermission(getContext(),
                             Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

                    && ContextCompat.checkSelfPermission(getContext(),
                             Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                
                CalendarInfo calendarInfo = CalendarHelper.getCalendarInfo(getContext());
                if (calendarInfo != null && "InternalStorage".equals(calendarInfo.getStorageName())) {
                    long calendarId = pref.getLong("EmoMemoGadgetEventId");
                    if (calendarId >= 0) {
                        // The event URI is the events content URI with the id appended, e.g. id 42
                        // gives the events URI followed by /42.
                        Uri calUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId);
                        return new Intent(Intent.ACTION_VIEW).setData(calUri);
                    }
                }
            }
            break;
        }
        case 5: {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + "com.android.providers.calendar");
            intent.setData(uri);
            return intent;
        }
        default:
            break;
        }

        return null;
    }

    @Override
    public String getGadgetName() {
        return "EmoMemo";
    }

}
