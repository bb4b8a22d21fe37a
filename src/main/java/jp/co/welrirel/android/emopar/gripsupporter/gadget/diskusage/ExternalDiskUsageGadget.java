/*
 * Disk-usage gadget registered as ExternalDiskUsage, with its label taken from a string resource.
 * It reads its two byte counts from DiskUsageStore under keys 6 and 4 for the base class to
 * render.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.diskusage;

import app.db.DiskUsageStore;

import android.content.Context;
import android.content.res.Resources;

import jp.co.welrirel.android.emopar.R;

public class ExternalDiskUsageGadget extends BaseDiskUsageGadget {

    public ExternalDiskUsageGadget(Context context) {
        super(context);
    }

    @Override
    public String getGadgetName() {
        return "ExternalDiskUsage";
    }

    @Override
    public String getDiskName() {
        Resources res = getContext().getResources();
        return res.getString(R.string.remoteviews_external_diskusage_title6);
    }
    @Override
    public Long getTotalSpace() {
        // The keys differ from the internal gadget's (5 and 3). A null result shows as a dash in
        // the base layout.
        return DiskUsageStore.getUsedBytes(getContext(), 6);
    }

    @Override
    public Long getFreeSpace() {
        return DiskUsageStore.getUsedBytesChange(getContext(), 4);
    }
}
