/*
 * Runs the base checks on the INTERNALSD history columns and also checks live step-1 samples for
 * low space.
 */
package jp.co.welrirel.android.emopar.planner.diskusage;

import app.model.SpeechPriority;

import session.SessionRecord;

import settings.AppPreferences;

/**
 * 内部ストレージ残量しゃべり指示出しプランナ.
 */
public class InternalDiskUsagePlanner extends DiskUsagePlannerBase {
    @Override
    protected void onSample(long timestamp, long total, long used, long free, long availble) {
        // For example, total 32,000 and used 29,500 leave 2,500, which is under 3,200, so MIDDLE
        // is set with value 75. Otherwise the priority is left unchanged.
        if (total - used < total * 0.1F) {
            // 残量低下認識
            AppPreferences.getInstance().put("DiskUsageDataKey", new SessionRecord(
                    total, used, 0, true));

            setPriorityWithValue(SpeechPriority.MIDDLE, 75);
        }
    }

    @Override
    StorageKind storageKind() {
        return StorageKind.INTERNAL;
    }

    @Override
    public String getAgentName() {
        return "InternalDiskUsage";
    }
}
