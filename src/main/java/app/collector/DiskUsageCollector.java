/*
 * Serves three storage variables from values held by DiskUsageStore: a formatted size string, a
 * raw byte count as a number, and whether a secondary storage entry exists. The two size variables
 * read an area index from opts[0], where 0 and 1 select different store categories. Missing or
 * non-numeric options are logged, and those cases and out-of-range areas are answered with null.
 * The existence check and the area 1 size string both read store category 6.
 */
package app.collector;

import android.content.Context;

import java.text.DecimalFormat;

import app.db.DiskUsageStore;
import app.format.DateFormatter;
import app.util.DebugLog;

public class DiskUsageCollector extends AbstractDataCollector {
    private final Context context;

    DiskUsageCollector(final Context context) {
        this.context = context;
        addVariable(ValueType.String, "RemainAmountOfStorage");
        addVariable(ValueType.Number, "AmountOfStorage");
        addVariable(ValueType.Boolean, "IsSecondaryStorageExist");
    }

    /**
     * Picks the largest 1024-based unit the value reaches and formats with "####.#", which keeps
     * at most one decimal and drops a trailing zero. So 1536 gives "1.5" and 2048 gives "2", each
     * followed by the KB suffix. Values under 1024 print as a whole number with the B suffix, and
     * every suffix comes from DateFormatter.getString keyed by the unit name. Callers check for
     * null first because bytes is dereferenced.
     */
    private String formatSize(final Long bytes) {
        final DecimalFormat decimal = new DecimalFormat("####.#");

        if (bytes.longValue() < 1024L) {
            return "" + bytes + DateFormatter.getString(context, "B");
        } else if (bytes.longValue() < 1048576L) {
            return decimal.format(bytes.longValue() / 1024.0f) + DateFormatter.getString(context, "KB");
        } else if (bytes.longValue() < 1073741824L) {
            return decimal.format(bytes.longValue() / 1048576.0f) + DateFormatter.getString(context, "MB");
        } else if (bytes.longValue() < 1099511627776L) {
            return decimal.format(bytes.longValue() / 1073741824.0f) + DateFormatter.getString(context, "GB");
        } else {
            return decimal.format(bytes.longValue() / 1099511627776.0f) + DateFormatter.getString(context, "TB");
        }
    }

    /**
     * opts[0] "0" reads store record 1 and "1" reads record 2.
     */
    private void collectAmountOfStorage(final String... opts) {
        if (opts.length < 1) {
            DebugLog.logError("DiskUsageCollector", "Unexpected AmountOfStorage option count:" + opts.length);
            // With no option, null is still written so the variable gets an answer.
            putNumber("AmountOfStorage", null, opts);
            return;
        }
        try {
            final int area = Integer.parseInt(opts[0]);
            if (area == 0) {
                sendAmountOfStorage(1, opts);
            } else if (area == 1) {
                sendAmountOfStorage(2, opts);
            } else {
                // Any other area number writes null without logging.
                putNumber("AmountOfStorage", null, opts);
            }
        } catch (NumberFormatException e) {
            DebugLog.logErrorWithStack("DiskUsageCollector", "AmountOfStorage option is not number:", e);
            putNumber("AmountOfStorage", null, opts);
        }
    }

    /**
     * The record's byte count is narrowed to float, and a missing record writes null.
     */
    private void sendAmountOfStorage(int area, final String... opts) {
        final Long amount = DiskUsageStore.getStorageRecordValue(context, area);
        if (amount != null) {
            putNumber("AmountOfStorage", amount.floatValue(), opts);
        } else {
            putNumber("AmountOfStorage", null, opts);
        }
    }

    /**
     * Existence means only that category 6 returns a used-bytes value; any non-null value,
     * including 0, counts as present.
     */
    private void checkSecondaryStorage(final String[] opts) {
        final Long bytes = DiskUsageStore.getUsedBytes(context, 6);
        final boolean exist = (bytes != null);
        DebugLog.debugLog("DiskUsageCollector", "updateIsSecondaryStorageExist:" + exist);
        putBoolean("IsSecondaryStorageExist", exist, opts);
    }

    /**
     * Follows the same option rules as collectAmountOfStorage, but reads used-bytes categories 5
     * (area 0) and 6 (area 1) and formats them with formatSize. A null store value or an area
     * other than 0 or 1 leaves value null.
     */
    private void sendRemainAmountOfStorage(final String... opts) {
        if (opts.length < 1) {
            DebugLog.logError("DiskUsageCollector",
                    "Unexpected RemainAmountOfStorage option count:" + opts.length);
            putString("RemainAmountOfStorage", null, opts);
            return;
        }
        try {
            final int area = Integer.parseInt(opts[0]);
            String value = null;
            if (area == 0) {
                final Long bytes = DiskUsageStore.getUsedBytes(context, 5);
                if (bytes != null) {
                    value = formatSize(bytes);
                }
            } else if (area == 1) {
                final Long bytes = DiskUsageStore.getUsedBytes(context, 6);
                if (bytes != null) {
                    value = formatSize(bytes);
                }
            }
            putString("RemainAmountOfStorage", value, opts);
        } catch (NumberFormatException e) {
            DebugLog.logErrorWithStack("DiskUsageCollector", "RemainAmountOfStorage option is not number:", e);
            putString("RemainAmountOfStorage", null, opts);
        }
    }

    @Override
    void loadVariable(final String pluginId, final String... opts) {
        if (pluginId.equals("RemainAmountOfStorage")) {
            sendRemainAmountOfStorage(opts);
        } else if (pluginId.equals("AmountOfStorage")) {
            collectAmountOfStorage(opts);
        } else if (pluginId.equals("IsSecondaryStorageExist")) {
            checkSecondaryStorage(opts);
        }
    }
}
