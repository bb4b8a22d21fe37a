/*
 * Measures storage in two ways. Live figures come from StatFs, taken on the primary external
 * storage directory or on a removable volume root found from the app's external files dirs, and
 * from the storage-stats service summed over private volumes. Recorded figures come from the
 * DiskUsage provider rows of the last week with STORAGE_STATUS 0, read newest first. An integer
 * dataKind picks the figure: 1 and 2 give the usage percent, 3 and 4 the change in used bytes, and
 * 5 and 6 come from live StatFs alone. Each change is computed only when the two capacities being
 * compared are equal; otherwise the result is null.
 */
package app.db;

import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.device2.Logger2;
import jp.co.welrirel.android.environment.db.contact.DiskUsage;

public abstract class DiskUsageStore {
    /**
     * Maps a volume's filesystem id to the UUID that StorageStatsManager takes. A null id matches
     * privateInternalId, which is null, and "primary_physical" and "system" map to their
     * constants. Any other id is parsed by UUID.fromString, which throws IllegalArgumentException
     * when the string is not in UUID form.
     */
    public static UUID convertToUuid(String fsUuid) {
        if (Objects.equals(fsUuid, privateInternalId)) {
            Logger2.debug("convert", "private internal");
            return privateInternalUuid;
        }
        if (Objects.equals(fsUuid, "primary_physical")) {
            Logger2.debug("convert", "primary physical");
            return primaryPhysicalUuid;
        }
        if (Objects.equals(fsUuid, "system")) {
            Logger2.debug("convert", "uuid system");
            return systemUuid;
        }
        Logger2.debug("convert", "default uuid");
        return UUID.fromString(fsUuid);
    }

    /**
     * Sums total and free bytes over every volume that is non-null, of TYPE_PRIVATE and mounted
     * readable. The volume list is fetched by invoking StorageManager.getVolumes reflectively. A
     * reflection or IO failure is printed, and the free sum gathered so far is kept. The total is
     * only logged.
     */
    public static Long getInternalFreeBytes(Context context) {
        long total = 0L;
        long free = 0L;
        StorageManager sm = context.getSystemService(StorageManager.class);
        StorageStatsManager stats = context.getSystemService(StorageStatsManager.class);
        try {
            List<VolumeInfo> storageVolumes = (List<VolumeInfo>) sm.getClass().getDeclaredMethod("getVolumes")
                    .invoke(sm);
            for (VolumeInfo volume : storageVolumes) {
                if (volume != null && volume.getType() == VolumeInfo.TYPE_PRIVATE && volume.isMountedReadable()) {
                    total += stats.getTotalBytes(convertToUuid(volume.getFsUuid()));
                    free += stats.getFreeBytes(convertToUuid(volume.getFsUuid()));
                    Logger2.debug("getCurrentDiskFree", "[total=" + total + ",free=" + free + "]");
                }
            }
            Logger2.debug("getCurrentDiskFree", "last: total=" + total + ",free=" + free);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A free sum of 0 becomes null, so a full disk, a failure before any volume and no
        // matching volume all give null.
        return free == 0 ? null : free;
    }

    /**
     * Returns total minus used from statVolume, which is the available block count times the block
     * size. Kind 5 stats the primary external storage directory and kind 6 the removable volume
     * root; any other kind gives null. Example: 1000 blocks of 4096 bytes with 250 available gives
     * total 4,096,000, used 3,072,000 and a result of 1,024,000.
     */
    public static Long getUsedBytes(Context context, int dataKind) {
        Long value = null;
        long total;
        long used;
        switch (dataKind) {
            case 5: {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                long[] statInfo = statVolume(path);
                total = statInfo[0];
                used = statInfo[1];
                value = total - used;
                break;
            }
            case 6: {
                String path = findExternalStorageRoot(context);
                if (path != null) {
                    long[] statInfo = statVolume(path);
                    total = statInfo[0];
                    used = statInfo[1];
                    Long result = total - used;
                    // A failed stat yields total -1 and used 0, so the result is -1; this check
                    // turns it into null for kind 6, while kind 5 returns -1 as it is.
                    if (result >= 0)
                        value = result;
                }
                break;
            }
        }
        return value;
    }

    /**
     * Compares live used bytes with the second-newest record of the past week, not the newest. At
     * least two records are needed. Kind 3 uses the primary external directory with the INTERNALSD
     * columns, and kind 4 uses the removable root with the EXTERNALSD columns. Example: the record
     * shows used 10 GB of 64 GB, and now 12 GB of the same 64 GB are used, so the result is 2 GB.
     * Any change in capacity, including a failed stat's -1, gives null.
     */
    public static Long getUsedBytesChange(Context context, int dataKind) {
        Long value = null;

        long total;
        long used;
        long nowTime = System.currentTimeMillis();
        // one week in milliseconds
        long weekAgoTime = nowTime - 604800000L;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DiskUsage.URI, null,
                "STORAGE_STATUS = ? and TIMESTAMP >= ?",
                new String[]{Integer.toString(0), Long.toString(weekAgoTime)}, "TIMESTAMP desc");
        if (cursor == null) {
            return null;
        }
        switch (dataKind) {
            case 3: {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                long[] statInfo = statVolume(path);
                total = statInfo[0];
                used = statInfo[1];
                // Because rows are sorted by TIMESTAMP descending, moveToFirst followed by
                // moveToNext leaves the cursor on the second-newest row.
                if (cursor.getCount() >= 2 && cursor.moveToFirst() && cursor.moveToNext()) {
                    long maxSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_MAX"));
                    long usedSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_USED"));
                    if (total == maxSize) {
                        value = used - usedSize;
                    }
                }
                break;
            }
            case 4: {
                String path = findExternalStorageRoot(context);
                if (path != null) {
                    long[] statInfo = statVolume(path);
                    total = statInfo[0];
                    used = statInfo[1];
                    if (cursor.getCount() >= 2 && cursor.moveToFirst() && cursor.moveToNext()) {
                        long maxSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_MAX"));
                        long usedSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_USED"));
                        if (total == maxSize) {
                            value = used - usedSize;
                        }
                    }
                }
            }
        }
        // The cursor is closed after the switch on every path, including unknown kinds and a
        // missing removable root.
        cursor.close();
        return value;
    }

    /**
     * Uses stored records only. Kinds 1 and 2 give the internal and external usage percent from
     * the newest row; kinds 3 and 4 give the change in used bytes between the two newest rows. Any
     * other kind, or too few rows, gives null.
     */
    public static Long getStorageRecordValue(Context context, int dataKind) {
        Long value = null;

        long nowTime = System.currentTimeMillis();
        // one week in milliseconds
        long weekAgoTime = nowTime - 604800000L;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(DiskUsage.URI, null,
                "STORAGE_STATUS = ? and TIMESTAMP >= ?",
                new String[]{Integer.toString(0), Long.toString(weekAgoTime)}, "TIMESTAMP desc");
        if (cursor == null) {
            return null;
        }
        switch (dataKind) {
            case 1: {
                value = getInternalUsagePercent(cursor);
                break;
            }
            case 3: {
                value = getInternalUsageChange(cursor);
                break;
            }
            case 2: {
                value = getExternalUsagePercent(cursor);
                break;
            }
            case 4: {
                value = getExternalUsageChange(cursor);
                break;
            }
        }
        cursor.close();
        return value;
    }

    /**
     * Gives the newest used bytes minus the previous record's, and only when both rows report the
     * same maximum. Example: max 64e9 in both rows and used 30e9 then 28e9 gives 2e9; the result
     * is negative when space was freed.
     */
    private static Long getExternalUsageChange(Cursor cursor) {
        Long value = null;

        long maxSize;
        long usedSize;
        long oldMaxSize;
        long oldUsedSize;
        if (cursor.getCount() >= 2 && cursor.moveToFirst()) {
            maxSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_MAX"));
            usedSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_USED"));
            if (cursor.moveToNext()) {
                oldMaxSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_MAX"));
                oldUsedSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_USED"));
                if (maxSize == oldMaxSize) {
                    value = usedSize - oldUsedSize;
                }
            }
        }
        return value;
    }

    /**
     * Takes the first non-null external files dir that is not under /storage/emulated/ and keeps
     * its first two path segments. Example: "/storage/XXXX-XXXX/Android/data/pkg/files" gives
     * "/storage/XXXX-XXXX". The result is null when no such dir exists.
     */
    private static String findExternalStorageRoot(Context context) {
        String root = null;
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            if (path.startsWith("/storage/emulated/")) {
                continue;
            }
            String[] splitPath = path.split("/");
            root = "/" + splitPath[1] + "/" + splitPath[2];
            break;
        }
        return root;
    }

    /**
     * Uses integer division on the newest row, so the percent is truncated: used 37 of a max of
     * 120 gives 3700 / 120 = 30. The result is null when there are no rows or the max is 0.
     */
    private static Long getExternalUsagePercent(Cursor cursor) {
        Long value = null;

        long maxSize;
        long usedSize;
        if (cursor.moveToFirst()) {
            maxSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_MAX"));
            usedSize = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_USED"));
            if (maxSize != 0) {
                value = usedSize * 100L / maxSize;
            }
        }
        return value;
    }

    /**
     * Does the same as getExternalUsageChange with the INTERNALSD columns: it needs two rows with
     * an equal maximum and returns newest used minus previous used.
     */
    private static Long getInternalUsageChange(Cursor cursor) {
        Long value = null;

        long maxSize;
        long usedSize;
        long oldMaxSize;
        long oldUsedSize;
        if (cursor.getCount() >= 2 && cursor.moveToFirst()) {
            maxSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_MAX"));
            usedSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_USED"));
            if (cursor.moveToNext()) {
                oldMaxSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_MAX"));
                oldUsedSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_USED"));
                if (maxSize == oldMaxSize) {
                    value = usedSize - oldUsedSize;
                }
            }
        }
        return value;
    }

    /**
     * Truncated percent from the newest row's INTERNALSD columns; null when there is no row or the
     * max is 0.
     */
    private static Long getInternalUsagePercent(Cursor cursor) {
        Long value = null;

        long maxSize;
        long usedSize;
        if (cursor.moveToFirst()) {
            maxSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_MAX"));
            usedSize = cursor.getLong(cursor.getColumnIndex("INTERNALSD_USED"));
            if (maxSize != 0) {
                value = usedSize * 100L / maxSize;
            }
        }
        return value;
    }

    /**
     * Returns {total, used} in bytes. Total is -1 when StatFs rejects the path or reports zero
     * blocks, and used is then 0. Because of that -1, a capacity comparison against a real stored
     * maximum fails, and callers return null.
     */
    private static long[] statVolume(String path) {
        long total = 0L;
        long used = 0L;
        try {
            StatFs stat = new StatFs(path);

            long bytesOfBlock = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlockSize = stat.getAvailableBlocks();
            long usedBlocks = totalBlocks - availableBlockSize;

            total = totalBlocks * bytesOfBlock;
            if (total == 0)
                total = -1;
            used = usedBlocks * bytesOfBlock;
        } catch (IllegalArgumentException e) {
            total = -1;
        }
        return new long[]{total, used};
    }

    /**
     * Null on purpose, so that convertToUuid matches a volume whose fsUuid is null.
     */
    public static final String privateInternalId = null;
    public static final UUID privateInternalUuid = UUID.fromString("41217664-9172-527a-b3d5-edabb50a7d69");
    public static final UUID primaryPhysicalUuid = UUID.fromString("0f95a519-dae7-5abf-9519-fbd6209e05fd");
    public static final UUID systemUuid = UUID.fromString("5d258386-e60d-59e3-826d-0089cdd42cc0");
}
