/*
 * Shows one storage volume's total size and free space on a supporter gadget. Subclasses supply
 * the volume name and the two byte counts, and either count may be null. onResume formats them
 * into a default RemoteViews layout and a title and summary pair passed to setViews. It also
 * records the storage-settings intent that getIntent returns for a tap.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

public abstract class BaseDiskUsageGadget extends SupporterGadget {

    /**
     * Created in onResume, so getIntent returns null until onResume has run at least once.
     */
    private Intent settingsIntent;

    public BaseDiskUsageGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        String capacity = "";
        Long all = getTotalSpace();
        // A null total shows as a dash instead of a size. A null free count leaves the usage line
        // empty rather than showing a label with no number.
        if (all == null) {
            capacity = "-";
        } else {
            capacity = FormatUtils.formatBytesBinary(all);
        }
        
        String usage = "";
        Long free = getFreeSpace();
        if (free != null) {
            // The usage line is the label string, a space, then the binary-formatted free byte
            // count.
            usage = getContext().getString(R.string.remoteviews_diskusage_title3)
                + " " + FormatUtils.formatBytesBinary(free);
        }

        // RemoteViewsを生成
        settingsIntent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext()
                , ""
                , getDiskName()
                , null
                , getContext().getString(R.string.remoteviews_diskusage_title1) + capacity
                , "" 
                , usage
                );
        // The second text repeats the disk name and capacity label from the layout, so an unknown
        // total also ends in a dash here.
        setViews(views
                , getContext().getString(R.string.gadget_diskusage_title1)
                , getDiskName() + " "
                    + getContext().getString(R.string.remoteviews_diskusage_title1) + capacity);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    public String getGadgetName() {
        return null;
    }
    
    public abstract String getDiskName();
    public abstract Long getTotalSpace();
    public abstract Long getFreeSpace();
    
    @Override
    protected int getIconResId() {
        return R.drawable.default_gripsupporter_icon;
    }
    
    @Override
    public Intent getIntent() {
        return settingsIntent;
    }
}
