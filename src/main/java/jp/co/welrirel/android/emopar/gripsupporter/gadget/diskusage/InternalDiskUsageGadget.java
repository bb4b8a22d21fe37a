/*
 * Disk-usage gadget registered as InternalDiskUsage, with its label taken from a string resource.
 * It reads its two byte counts from DiskUsageStore under keys 5 and 3 for the base class to
 * render.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage;

import app.db.DiskUsageStore;

import android.content.Context;
import android.content.res.Resources;

import jp.co.welrirel.android.emopar.R;

public class InternalDiskUsageGadget extends BaseDiskUsageGadget {

    public InternalDiskUsageGadget(Context context) {
        super(context);
    }

    @Override
    public String getGadgetName() {
        return "InternalDiskUsage";
    }

    @Override
    public String getDiskName() {
        Resources res = getContext().getResources();
        return res.getString(R.string.remoteviews_internal_diskusage_title6);
    }

    @Override
    public Long getTotalSpace() {
        return DiskUsageStore.getUsedBytes(getContext()
                , 5);
    }

    @Override
    public Long getFreeSpace() {
        // A null result leaves the base class's usage line empty, while the capacity line still
        // shows.
        return DiskUsageStore.getUsedBytesChange(getContext()
                , 3);
    }

}
