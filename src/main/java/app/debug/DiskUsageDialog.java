/*
 * Debug dialog that seeds disk-usage history with made-up samples and feeds the newest one to a
 * storage planner. showDialog stores the activity and both planners, attaches the one shared click
 * listener to five buttons, and shows the dialog. A click then empties the DiskUsage provider,
 * measures a real volume with StatFs, inserts two rows through saveUsage and calls the matching
 * planner's onSixValues. The listener reads the context, planner and dialog fields, so showDialog
 * must run before any click can arrive.
 */
package app.debug;

import app.device.FileUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.android.emopar.planner.diskusage.ExternalDiskUsagePlanner;
import jp.co.welrirel.android.emopar.planner.diskusage.InternalDiskUsagePlanner;
import jp.co.welrirel.android.environment.db.contact.DiskUsage;

public class DiskUsageDialog {
    /**
     * Filled from the builder's show() in showDialog and dismissed after every click, whichever
     * button fired it.
     */
    private Dialog dialog;
    private InternalDiskUsagePlanner internalPlanner;
    /**
     * The activity given to showDialog, used for the content resolver and for
     * FileUtility.externalSdPath.
     */
    private ContextWrapper context;
    private ExternalDiskUsagePlanner externalPlanner;
    /**
     * Built once in the constructor and shared by all five buttons, which it tells apart only by
     * view id.
     */
    View.OnClickListener clickListener;

    public DiskUsageDialog() {
        this.clickListener = new View.OnClickListener() {
            // Each button stores two test samples (in 30 and 60 minutes) and hands the later one to a planner
            @Override
            public void onClick(final View view) {
                // Deletes from DiskUsage with no selection before writing, so old test rows don't
                // mix with the two new samples; this runs for any view id, even one that no case
                // matches.
                DiskUsageDialog.this.context.getContentResolver().delete(DiskUsage.URI, null, null);
                final long currentTimeMillis = System.currentTimeMillis();
                final long firstSampleTime = currentTimeMillis + 1800000L;
                switch (view.getId()) {

                    case 2131361954: {
                        // Only index 0 (total bytes) of getStorageUsage is used. If StatFs rejects
                        // the path the total is 0, so every stored value is 0. This path's size
                        // goes into the INTERNALSD columns.
                        final long total = DiskUsageDialog.this.getStorageUsage(Environment.getExternalStorageDirectory().getAbsolutePath())[0];
                        // The product is computed in float, so a large total is rounded to float
                        // precision before the cast drops the fraction: a 64,000,000,000-byte
                        // total gives roughly 42,240,000,000.
                        final long used = (long) (total * 0.66f);
                        DiskUsageDialog.this.saveUsage(firstSampleTime, total, used, 0L, 0L, false);
                        DiskUsageDialog.this.saveUsage(currentTimeMillis + 3600000L, total, used, 0L, 0L, false);
                        // The planner gets the same timestamp and values as the later row, with a
                        // last argument of 0; only the two 89% cases pass 1.
                        DiskUsageDialog.this.internalPlanner.onSixValues(currentTimeMillis + 3600000L, total, used, 0L, 0L, 0);
                        break;
                    }
                    case 2131361955: {
                        final long total = DiskUsageDialog.this.getStorageUsage(Environment.getExternalStorageDirectory().getAbsolutePath())[0];
                        final long used = (long) (total * 0.5f);
                        DiskUsageDialog.this.saveUsage(firstSampleTime, total, used, 0L, 0L, false);
                        // Usage rises from 50% to 65% of the total between the samples. The same
                        // expression is repeated on the next line, so the planner sees exactly the
                        // stored value.
                        DiskUsageDialog.this.saveUsage(currentTimeMillis + 3600000L, total, (long) (used + total * 0.15f), 0L, 0L, false);
                        DiskUsageDialog.this.internalPlanner.onSixValues(currentTimeMillis + 3600000L, total, (long) (used + total * 0.15f), 0L, 0L, 0);
                        break;
                    }
                    case 2131361953: {
                        final long total = DiskUsageDialog.this.getStorageUsage(Environment.getExternalStorageDirectory().getAbsolutePath())[0];
                        final long used = (long) (total * 0.89f);
                        DiskUsageDialog.this.saveUsage(firstSampleTime, total, used, 0L, 0L, false);
                        // The second sample is 91% full and is the only row stored with
                        // STORAGE_STATUS true.
                        DiskUsageDialog.this.saveUsage(currentTimeMillis + 3600000L, total, (long) (used + total * 0.02f), 0L, 0L, true);
                        DiskUsageDialog.this.internalPlanner.onSixValues(currentTimeMillis + 3600000L, total, (long) (used + total * 0.02f), 0L, 0L, 1);
                        break;
                    }
                    case 2131361950: {
                        final long total = DiskUsageDialog.this.getStorageUsage(FileUtility.externalSdPath(DiskUsageDialog.this.context))[0];
                        final long used = (long) (total * 0.89f);
                        // The removable-card cases leave the internal columns at 0 and put the
                        // card size in the EXTERNALSD columns. Here both rows keep status false
                        // while the planner still gets 1.
                        DiskUsageDialog.this.saveUsage(firstSampleTime, 0L, 0L, total, used, false);
                        DiskUsageDialog.this.saveUsage(currentTimeMillis + 3600000L, 0L, 0L, total, (long) (used + total * 0.02f), false);
                        DiskUsageDialog.this.externalPlanner.onSixValues(currentTimeMillis + 3600000L, 0L, 0L, total, (long) (used + total * 0.02f), 1);
                        break;
                    }
                    case 2131361951: {
                        final long total = DiskUsageDialog.this.getStorageUsage(FileUtility.externalSdPath(DiskUsageDialog.this.context))[0];
                        final long used = (long) (total * 0.5f);
                        DiskUsageDialog.this.saveUsage(firstSampleTime, 0L, 0L, total, used, false);
                        DiskUsageDialog.this.saveUsage(currentTimeMillis + 3600000L, 0L, 0L, total, (long) (used + total * 0.15f), false);
                        DiskUsageDialog.this.externalPlanner.onSixValues(currentTimeMillis + 3600000L, 0L, 0L, total, (long) (used + total * 0.15f), 0);
                        break;
                    }
                }
                DiskUsageDialog.this.dialog.dismiss();
            }
        };
    }

    /**
     * Returns {total bytes, used bytes}, where used counts every block not available to apps. With
     * 4096-byte blocks, 1,000,000 in total and 250,000 available, it gives {4,096,000,000,
     * 3,072,000,000}. An IllegalArgumentException from StatFs yields {0, 0}.
     */
    private long[] getStorageUsage(final String path) {
        final long[] array = new long[2];
        try {
            final StatFs statFs = new StatFs(path);
            final long blockSize = statFs.getBlockSize();
            final long blockCount = statFs.getBlockCount();
            final long usedBlocks = blockCount - statFs.getAvailableBlocks();
            array[0] = blockCount * blockSize;
            array[1] = blockSize * usedBlocks;
            return array;
        } catch (IllegalArgumentException ex) {
            return array;
        }
    }

    /**
     * Inserts one DiskUsage row through the resolver, storing the status flag as 1 or 0; it needs
     * context already set by showDialog.
     */
    private void saveUsage(final long timestamp, final long internalMax, final long internalUsed, final long externalMax, final long externalUsed, final boolean storageStatus) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("TIMESTAMP", timestamp);
        contentValues.put("INTERNALSD_MAX", internalMax);
        contentValues.put("INTERNALSD_USED", internalUsed);
        contentValues.put("EXTERNALSD_MAX", externalMax);
        contentValues.put("EXTERNALSD_USED", externalUsed);
        contentValues.put("STORAGE_STATUS", storageStatus ? 1 : 0);
        this.context.getContentResolver().insert(DiskUsage.URI, contentValues);
    }

    /**
     * Fills the context, planner and dialog fields that the listener reads, then returns the same
     * dialog the listener later dismisses.
     */
    public Dialog showDialog(final Activity context, final InternalDiskUsagePlanner internalPlanner, final ExternalDiskUsagePlanner externalPlanner) {
        this.context = context;
        final AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(context);
        alertDialog_builder.setTitle(2131886420);
        final View inflate = context.getLayoutInflater().inflate(2131558468,
                (ViewGroup) context.findViewById(2131362576));
        inflate.findViewById(2131361955).setOnClickListener(this.clickListener);
        inflate.findViewById(2131361953).setOnClickListener(this.clickListener);
        inflate.findViewById(2131361951).setOnClickListener(this.clickListener);
        inflate.findViewById(2131361950).setOnClickListener(this.clickListener);
        inflate.findViewById(2131361954).setOnClickListener(this.clickListener);
        alertDialog_builder.setView(inflate);
        this.internalPlanner = internalPlanner;
        this.externalPlanner = externalPlanner;
        this.dialog = alertDialog_builder.show();
        return this.dialog;
    }
}
