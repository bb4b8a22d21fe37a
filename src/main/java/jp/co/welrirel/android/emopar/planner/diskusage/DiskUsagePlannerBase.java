/*
 * On step-0 six-value events, reads the last seven days of DiskUsage history for the subclass's
 * storage kind, newest first. It reduces that history to a snapshot of the latest total and used,
 * the growth since the previous record, and an outlier flag. checkUsage then publishes a
 * SessionRecord under "DiskUsageDataKey" and sets priority. Step-1 events pass the live sample to
 * the onSample hook, which does nothing by default. Events are received between onResume and
 * onReset.
 */
package jp.co.welrirel.android.emopar.planner.diskusage;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.environment.listener.SixValueListener;

import app.util.SigmaFilter;

import session.SessionRecord;

import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.contact.DiskUsage;

import settings.AppPreferences;

/**
 * ディスク残量しゃべり指示出しプランナベースクラス.
 */
public abstract class DiskUsagePlannerBase extends AbstractSpeechAgent implements SixValueListener {
    /** Storage kind. */
    enum StorageKind {
        /** Internal storage. */
        INTERNAL,
        /** External storage. */
        EXTERNAL
    }
    /**
     * ディスク使用量履歴項目クラス.
     */
    static class UsageRecord {
        /** タイムスタンプ (epochtime). */
        public final long timestamp;
        /** Totalサイズ. */
        public final long max;
        /** 使用量. */
        public final long used;

        /**
         * Constructor.
         * @param timestamp timestamp
         * @param max total
         * @param used used
         */
        public UsageRecord(long timestamp, long max, long used) {
            this.timestamp = timestamp;
            this.max = max;
            this.used = used;
        }
    }

    /**
     * ディスク使用量件数項目クラス.
     */
    static class UsageSnapshot {
        /** Total. */
        public final long total;
        /** used. */
        public final long used;
        /** 前回からの使用量の増加. */
        public final long usedDelta;
        /** 増加量が外れ値かどうか. */
        public final boolean rising;

        /**
         * Constructor.
         * @param total total
         * @param used used
         * @param usedDelta used
         * @param rising rising
         */
        public UsageSnapshot(long total, long used, long usedDelta, boolean rising) {
            this.total = total;
            this.used = used;
            this.usedDelta = usedDelta;
            this.rising = rising;
        }
    }

    /** ストレージ種別. */
    abstract StorageKind storageKind();

    /**
     * Hook called on a storage sample (step 1).
     * Subclasses may override to perform internal storage warnings.
     * @param timestamp timestamp
     * @param total total storage size
     * @param used used storage size
     * @param free free storage size
     * @param availble available storage
     */
    protected void onSample(long timestamp, long total, long used, long free, long availble) {
        // default: do nothing
    }

    /**
     * ディスク使用量履歴レコードを読み込み.
     * @param kind ディスク種別
     * @return 結果
     */
    private ArrayList<UsageRecord> readHistory(StorageKind kind) {
        // 604,800,000 ms is 7 × 24 × 3600 × 1000, so records older than seven days are excluded.
        // The query also requires STORAGE_STATUS 0.
        long start = System.currentTimeMillis() - 604800000L;

        ArrayList<UsageRecord> result = null;
        Cursor cursor = getAppContext().getContentResolver().query(
                DiskUsage.URI,
                null, "STORAGE_STATUS = ? and "
                + "TIMESTAMP >= ?",
                new String[] {
                Integer.toString(0), Long.toString(start) }, "TIMESTAMP desc");
        // A null cursor returns null, which the caller handles the same way as an empty history.
        if (cursor == null) {
            return null;
        }

        boolean ec = cursor.moveToFirst();
        result = new ArrayList<UsageRecord>();
        while (ec) {
            long ts = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            // -1 would remain only for a kind the switch does not handle; both current kinds set
            // these values.
            long total = -1;
            long used = -1;
            switch (kind) {
            case INTERNAL:
                total = cursor.getLong(cursor.getColumnIndex("INTERNALSD_MAX"));
                used = cursor.getLong(cursor.getColumnIndex("INTERNALSD_USED"));
                break;
            case EXTERNAL:
                total = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_MAX"));
                used = cursor.getLong(cursor.getColumnIndex("EXTERNALSD_USED"));
                break;
            }
            result.add(new UsageRecord(ts, total, used));
            ec = cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * 指定ストレージのディスク使用量を集計.
     * @param records 履歴リスト
     * @return 結果
     */
    private UsageSnapshot buildUsage(ArrayList<UsageRecord> records) {
        // The list must be non-empty, which the caller checks. A newest max of 0 yields null, and
        // the caller treats that as unknown capacity.
        if (records.get(0).max == 0) {
            // 容量不明
            return null;
        }
        long total = records.get(0).max;
        long used = records.get(0).used;
        long usedDelta = 0;
        boolean rising = false;
        // If capacity differs between the two newest records, or there is only one record,
        // usedDelta stays 0 and rising stays false.
        if ((records.size() >= 2) && (records.get(1).max == total)) {
            // 前回からの増加量を算出
            usedDelta = (used - records.get(1).used);
            // 標準偏差で外れ値をチェック
            ArrayList<Long> deltas = new ArrayList<>();
            UsageRecord prev = null;
            for (UsageRecord rec : records) {
                // Pairs run newest to older. Each pair counts only when both have the same
                // non-zero max, and only positive growth is kept.
                if ((prev != null) && (rec.max != 0) && (rec.max == prev.max)) {
                    long delta = (prev.used - rec.used);
                    if (delta > 0) {
                        deltas.add(delta);
                    }
                }
                prev = rec;
            }
            double[] values = new double[deltas.size()];
            for (int i = 0; i < deltas.size(); i++) {
                values[i] = deltas.get(i);
            }
            SigmaFilter filter = new SigmaFilter();
            filter.setValues(values);
            // Index 0 is the first collected delta, which is the newest pair's growth only if that
            // growth was positive. For example, used values 60, 50, 45, 44 give usedDelta 10 and
            // deltas 10, 5, 1, so the filter is asked about 10.
            rising = filter.isOutlier(0);
        }
        return new UsageSnapshot(total, used, usedDelta, rising);
    }

    /**
     * ディスク残量チェック.
     * @param usage ディスク使用量情報
     */
    protected void checkUsage(UsageSnapshot usage) {
        // The record is published first with the alarm flag false, and is replaced below only when
        // space is low.
        AppPreferences.getInstance().put("DiskUsageDataKey", new SessionRecord(usage.total,
                usage.used, usage.usedDelta, false));
        boolean bExtendMode = false;
        // With total 64,000, growth above 6,400 always counts. Growth above 640 counts only when
        // the newest delta was flagged as an outlier.
        if (usage.usedDelta > (float) usage.total * 0.1F) {
            // 前回比10%を超えて増えるのは異常
            bExtendMode = true;
        } else if (usage.rising && (usage.usedDelta > (float) usage.total
                    * 0.01F)) {
            // 前回比1%を超え、外れ値の場合
            bExtendMode = true;
        }
        // The early return means this path never reaches the low-space alarm, even when the disk
        // is nearly full.
        if (bExtendMode) {
            // 低優先度
            setPriority(SpeechPriority.LOW);
            return;
        }
        // バック優先度
        setPriority(SpeechPriority.BACKGROUND);

        // Free space here is total minus used from the history, not the available value carried by
        // the event.
        long free = usage.total - usage.used;
        // For example, total 64,000 and used 59,000 leave 5,000, which is under 6,400, so the
        // alarm record is stored and MIDDLE is set with value 75.
        if (free < (float) usage.total * 0.1F) {
            // 実質空き容量が10%を下回ったら残量低下アラーム
            AppPreferences.getInstance().put("DiskUsageDataKey", new SessionRecord(
                    usage.total, usage.used, usage.usedDelta, true));

            setPriorityWithValue(SpeechPriority.MIDDLE, 75);
        }
    }

    @Override
    public void onSixValues(long timestamp, long total, long used, long free, long availble,
            int step) {
        // Step 0 ignores the event's own values, because the decision comes from stored history.
        // Step values other than 0 and 1 are ignored.
        if (step == 0) {
            ArrayList<UsageRecord> usage = readHistory(storageKind());
            // No history stores an all-zero record and hides the agent.
            if ((usage == null) || usage.isEmpty()) {
                // 履歴がない
                AppPreferences.getInstance().put("DiskUsageDataKey",
                        new SessionRecord(0, 0, 0, false));
                // 非表示
                setPriority(SpeechPriority.INVISIBLE);
                return;
            }
            UsageSnapshot cur = buildUsage(usage);
            if (cur == null) {
                // 容量不明
                AppPreferences.getInstance().put("DiskUsageDataKey",
                        new SessionRecord(0, 0, 0, false));
                // 非表示
                setPriority(SpeechPriority.INVISIBLE);
                return;
            }

            checkUsage(cur);
        } else if (step == 1) {
            onSample(timestamp, total, used, free, availble);
        }
    }

    // ==============================
    // AbstractSpeechAgent
    // ==============================


    @Override
    public void onResume() {
        super.onResume();
        // イベントの受け取りを開始する
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        // イベントの受け取りをやめる
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    /**
     * BACKGROUND is set before the base handling runs; the next step-0 event recalculates.
     */
    @Override
    public void onMessage(OutputType type) {
        // バック優先度
        setPriority(SpeechPriority.BACKGROUND);
        super.onMessage(type);
    }
}
