/*
 * Shows a music item's title, play count and artist from a MusicInfoData read from app preferences
 * on each resume, and opens a settings activity when tapped. It pushes its views through
 * updateViews rather than setViews.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.music;

import music.count.MusicInfoData;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class MusicInfoGadget extends SupporterGadget {

    public MusicInfoGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        AppPreferences p = AppPreferences.getInstance();
        // Requires a MusicInfoData stored under MusicInfoDataKey. The cast fails for any other
        // type.
        MusicInfoData actionData = (MusicInfoData) p.getObject("MusicInfoDataKey");
        // The count is prefixed with a fixed label string, and the artist goes in the last text
        // slot.
        RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(),
                null,
                actionData.getTitle(),
                "回数" + actionData.getCount(),
                actionData.getArtist(),
                true
        );
        updateViews(views);
    }

    @Override
    public Intent getIntent() {
        // Targets an explicit component by package and class name. NEW_TASK allows starting it
        // from a non-activity context, and the "from" extra carries the gadget name "MusicInfo".
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("jp.co.welrirel.android.emopar",
                "jp.co.welrirel.android.emopar.preference.EmoparSettingActivity");
        intent.putExtra("from", getGadgetName());
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "MusicInfo";
    }
}
