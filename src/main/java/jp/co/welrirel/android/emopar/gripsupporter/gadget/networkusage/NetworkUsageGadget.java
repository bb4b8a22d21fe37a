/*
 * Shows data usage figures held in a TimeSpan object read from app preferences on each resume, and
 * opens the system data usage settings screen when tapped. Repeating and non-repeating spans
 * choose different captions and pass different TimeSpan values through FormatUtils.splitBytes. The
 * first two parts of each split are joined into the displayed text.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.networkusage;

import app.model3.TimeSpan;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class NetworkUsageGadget extends SupporterGadget {

    public NetworkUsageGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        AppPreferences p = AppPreferences.getInstance();
        TimeSpan timeSpan = (TimeSpan) p.getObject("NetworkUsageDataKey");
        String description;
        String timeData = "";
        String category;
        String bytesMessage = "";
        String limit = "";

        // For a repeating span, the base value is the shown amount and the end value is the limit.
        // Only the amount carries the prefix string.
        if (timeSpan.isRepeating()) {
            description = getContext().getString(2131887035);
            category = getContext().getString(2131887036);
            String[] bytes1 = FormatUtils.splitBytes(timeSpan.getBaseTime());
            String[] bytes2 = FormatUtils.splitBytes(timeSpan.getEndTime());
            bytesMessage = getContext().getString(2131886127) + bytes1[0] + bytes1[1];
            timeData = getContext().getString(2131887040);
            limit = bytes2[0] + bytes2[1];
        } else {
            description = getContext().getString(2131887038);
            category = getContext().getString(2131887039);
            String[] bytes1 = FormatUtils.splitBytes(timeSpan.getStartTime());
            bytesMessage = getContext().getString(2131886127) + bytes1[0] + bytes1[1];
            timeData = getContext().getString(2131887042);
            String[] bytes2 = FormatUtils.splitBytes(timeSpan.getBaseTime());
            limit = getContext().getString(2131886127) + bytes2[0] + bytes2[1];
        }

        // The arguments are, in order: an empty title, the description, no image, the amount, the
        // time caption and the limit with a leading space.
        RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(),
                "",
                description,
                null,
                bytesMessage,
                timeData,
                " " + limit
        );

        // The category string is paired with the amount text alone; the limit is not part of it.
        setViews(views, category, bytesMessage);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    protected int getIconResId() {
        return 2131231460;
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targets an explicit component in the system Settings package. NEW_TASK is needed to
        // start it from a non-activity context.
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "NetworkUsage";
    }
}
