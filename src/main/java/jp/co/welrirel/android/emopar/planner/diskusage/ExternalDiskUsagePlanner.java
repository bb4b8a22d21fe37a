/*
 * Runs the base disk checks on the EXTERNALSD history columns and ignores live step-1 samples.
 */
package jp.co.welrirel.android.emopar.planner.diskusage;

/**
 * 外部ストレージ残量しゃべり指示出しプランナ.
 */
public class ExternalDiskUsagePlanner extends DiskUsagePlannerBase {
    @Override
    StorageKind storageKind() {
        return StorageKind.EXTERNAL;
    }

    @Override
    public String getAgentName() {
        return "ExternalDiskUsage";
    }
}
