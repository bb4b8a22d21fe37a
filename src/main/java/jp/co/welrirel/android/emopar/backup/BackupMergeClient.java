/*
 * Combines two backup files into one new backup file, named with a merged_ prefix, in the local
 * backup directory. mergeBackups reads both files with one password, and mergeRecords groups each
 * side's records by exact runtime class. It then decides, class by class, which side's records
 * survive: some are taken whole from one file, history classes are pooled from both and
 * time-sorted, ranked classes keep one best record per group, and shared key/value rows are split
 * between the files by key. Old merged_ files are deleted before the new one is written, so
 * findMergedFile normally finds only the latest result. Record classes outside these lists and
 * SharedDataDBRecord are not carried over.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;
import android.text.format.DateFormat;

import app.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackupMergeClient {
    /**
     * Types copied whole from the second file given to mergeBackups; the first file's records of
     * these types are dropped.
     */
    private static final Class[] mainRecordTypes = {
            HabitHistoryDBRecord.class,
            HabitSummaryDBRecord.class,
            LocationDBRecord.class,
            VehicleDBRecord.class,
            GetOnOffHistoryRecord.class,
            PedometerHistoryDBRecord.class,
            LocationPointDBRecord.class,
            PhotopaHistoryDBRecord.class,
            PhotopaMyTopicDBRecord.class,
            HomeDBRecord.class,
            CharacterExpressionDBRecord.class,
            CurrentCharacterDBRecord.class,
            InterestsDBRecord.class,
            PreferenceVirtualDBRecord.class,
            SpeakCountHistoryDBRecord.class,
            ViewNewsKeywordBackupRecord.class,
            RailLineSectionDBRecord.class,
            RailRouteDBRecord.class
    };

    /**
     * Types copied whole from the first file given to mergeBackups, ignoring the second file's
     * records of these types.
     */
    private static final Class[] visitRecordTypes = {
            VisitCacheDBRecord.class,
            OperationHistoryDBRecord.class
    };

    /**
     * Types whose records from both files are pooled, then ordered by time (and for some,
     * deduplicated) by collectRecords.
     */
    private static final Class[] mergeableHistoryTypes = {
            MostFarVisitDailyDBRecord.class,
            MostFarVisitTotalDBRecord.class,
            PrefVisitDBRecord.class,
            ScenarioHistoryDBRecord.class,
            ChargeLessTimeHistoryDBRecord.class,
            CareListTodoDBRecord.class,
            EventVisitDBRecord.class,
            SpotVisitDBRecord.class
    };

    /**
     * Types whose pooled records selectBestRecords reduces to one record per group.
     */
    private static final Class[] rankedRecordTypes = {
            MostFarVisitDBRecord.class,
            ChargeLessTimeDBRecord.class
    };

    private static final String[] directionKeys = {
            "Distance", "Dir-n", "Dir-e", "Dir-w", "Dir-s"
    };

    /**
     * Shared-data keys never copied from the second file; emopa_id alone is taken from the first
     * file instead, while the two upload-time keys are left out of the merged backup entirely.
     */
    private static final List excludedSharedKeys = Arrays.asList("emopa_id", "default_upload_time", "default_second_last_upload_time");

    /**
     * Groups are built crosswise: destGroups comes from sourceRecords, which mergeBackups fills
     * from the second file, and srcGroups comes from destRecords, filled from the first file. The
     * list is assembled in a fixed order (main, visit, history, ranked, shared) and written with
     * the same password as the inputs. The returned path is the backup directory string with the
     * new file name appended.
     */
    private String mergeRecords(Context context, String password, List<Restorable> destRecords, List<Restorable> sourceRecords) {
        // Clearing earlier merged_ files first leaves this call's file as the only merged_ file
        // once written, so findMergedFile, which returns the first match, finds it.
        deleteMergedFiles(context);
        List<Restorable> restoreList = new ArrayList();
        String backupFileName = "merged_" + formatTimestamp() + ".ebk";
        HashMap destGroups = groupByClass(sourceRecords);
        HashMap srcGroups = this.groupByClass(destRecords);
        for (Class recordType : BackupMergeClient.mainRecordTypes) {
            // A type absent from the second file contributes nothing; the first file's records of
            // that type are not used as a fallback.
            if (!destGroups.containsKey(recordType) || (List) destGroups.get(recordType) == null) continue;
            restoreList.addAll((List) destGroups.get(recordType));
        }
        for (Class recordType : BackupMergeClient.visitRecordTypes) {
            if (!srcGroups.containsKey(recordType) || (List) srcGroups.get(recordType) == null) continue;
            restoreList.addAll((List) srcGroups.get(recordType));
        }
        for (Class recordType : BackupMergeClient.mergeableHistoryTypes) {
            // Second-file records go first in the pooled list. Collections.sort is stable, so on
            // equal times they stay ahead of first-file records, which decides which one survives
            // the keep-latest deduplication in collectRecords.
            List<Restorable> combined = new ArrayList<>();
            if (destGroups.containsKey(recordType)) combined.addAll((List) destGroups.get(recordType));
            if (srcGroups.containsKey(recordType)) combined.addAll((List) srcGroups.get(recordType));
            restoreList.addAll(collectRecords(recordType, combined));
        }
        for (Class recordType : BackupMergeClient.rankedRecordTypes) {
            List<Restorable> combined = new ArrayList<>();
            if (destGroups.containsKey(recordType)) combined.addAll((List) destGroups.get(recordType));
            if (srcGroups.containsKey(recordType)) combined.addAll((List) srcGroups.get(recordType));
            restoreList.addAll(selectBestRecords(recordType, combined));
        }
        List<Restorable> destShared = new ArrayList<>();
        // Both sides default to empty lists so mergeSharedData still runs when either file has no
        // shared rows.
        if (destGroups.containsKey(SharedDataDBRecord.class)) {
            destShared = (List) destGroups.get(SharedDataDBRecord.class);
        }
        List<Restorable> srcShared = new ArrayList<>();
        if (srcGroups.containsKey(SharedDataDBRecord.class)) {
            srcShared = (List) srcGroups.get(SharedDataDBRecord.class);
        }
        restoreList.addAll(mergeSharedData(destShared, srcShared));
        BackupHelper.writeBackupFile(context, password, backupFileName, restoreList);
        return BackupHelper.getLocalBackupDir(context) + backupFileName;
    }

    /**
     * Reduces pooled ranked records to one per group. For MostFarVisitDBRecord the group key is
     * the data type and period string joined by a hyphen. For ChargeLessTimeDBRecord the key is
     * the period string alone and the highest value wins, e.g. values 40 and 90 for one period
     * leave only the 90 record. Ties keep whichever came first in the pooled list, the second
     * file's record. Any other class yields an empty list.
     */
    private List<Restorable> selectBestRecords(Class clazz, List<Restorable> recordList) {
        List<Restorable> result = new ArrayList<>();
        if (clazz == MostFarVisitDBRecord.class) {
            HashMap dirGroups = new HashMap();
            for (Restorable rec : recordList) {
                MostFarVisitDBRecord mostFarRecord = (MostFarVisitDBRecord) rec;
                // Records with the same type and period compete: two Dir-w records for one period
                // with values 3.0 and 5.0 leave the 3.0 one, while two Distance records with those
                // values leave the 5.0 one.
                String key = mostFarRecord.mData.getType() + "-" + mostFarRecord.mPeriodStr;
                if (!dirGroups.containsKey(key)) {
                    dirGroups.put(key, new ArrayList());
                }
                ((ArrayList) dirGroups.get(key)).add(mostFarRecord);
            }
            for (Map.Entry<String, ArrayList> group : (Set<Map.Entry<String, ArrayList>>) dirGroups.entrySet()) {
                String key = group.getKey();
                // West and south keep the smallest value, all other keys the largest
                if (key.startsWith("Dir-w") || key.startsWith("Dir-s")) {
                    ArrayList group2 = group.getValue();
                    Collections.sort(group2, (first, second) -> compareMostFarValueAscending((MostFarVisitDBRecord) first, (MostFarVisitDBRecord) second));
                    // A group is created only when a record is added to it, so get(0) always
                    // exists here.
                    result.add((Restorable) group2.get(0));
                    continue;
                }
                ArrayList group2 = group.getValue();
                Collections.sort(group2, (first, second) -> compareValueDescending((MostFarVisitDBRecord) first, (MostFarVisitDBRecord) second));
                result.add((Restorable) group2.get(0));
            }
        }
        if (clazz == ChargeLessTimeDBRecord.class) {
            HashMap periodGroups = new HashMap();
            for (Restorable rec : recordList) {
                ChargeLessTimeDBRecord chargeRecord = (ChargeLessTimeDBRecord) rec;
                String key = chargeRecord.mPeriodStr;
                if (!periodGroups.containsKey(key)) {
                    periodGroups.put(key, new ArrayList());
                }
                ((ArrayList) periodGroups.get(key)).add(chargeRecord);
            }
            for (ArrayList group : (Collection<ArrayList>) periodGroups.values()) {
                Collections.sort(group, (first, second) -> compareChargeLessValueDescending((ChargeLessTimeDBRecord) first, (ChargeLessTimeDBRecord) second));
                if (group.size() > 0) {
                    result.add((Restorable) group.get(0));
                }
            }
        }
        return result;
    }

    /**
     * Builds fresh SharedDataDBRecord copies of the kept rows. emopa_id comes only from
     * srcRecords, which mergeRecords fills from the first file; every other key comes from
     * destRecords (the second file), minus the excluded keys. If the first file has no emopa_id
     * row the merged backup has none, and duplicate keys on either side are all kept.
     */
    private List<Restorable> mergeSharedData(List<Restorable> destRecords, List<Restorable> srcRecords) {
        List<Restorable> result = new ArrayList<>();
        for (Restorable rec : srcRecords) {
            SharedDataDBRecord sharedRecord = (SharedDataDBRecord) rec;
            if ("emopa_id".equals(sharedRecord.mKey)) {
                result.add(new SharedDataDBRecord(sharedRecord.mKey, sharedRecord.mValueText, sharedRecord.mValueInteger, sharedRecord.mValueReal));
            }
        }
        for (Restorable rec : destRecords) {
            SharedDataDBRecord sharedRecord = (SharedDataDBRecord) rec;
            if (!excludedSharedKeys.contains(sharedRecord.mKey)) {
                result.add(new SharedDataDBRecord(sharedRecord.mKey, sharedRecord.mValueText, sharedRecord.mValueInteger, sharedRecord.mValueReal));
            }
        }
        return result;
    }

    /**
     * Orders pooled history records ascending by each type's own time field. Most types keep every
     * record, duplicates included. ScenarioHistoryDBRecord, EventVisitDBRecord and
     * SpotVisitDBRecord keep only the newest record per scenario number or index: walking the
     * sorted list, each later record replaces the earlier one held in the map and is appended at
     * the end. For example, scenario 7 updated at times 10 and 20 leaves only the time-20 record.
     * A class not handled here returns an empty list.
     */
    private List<Restorable> collectRecords(Class clazz, List<Restorable> recordList) {
        ArrayList<MostFarVisitDailyDBRecord> dailyList;
        List<Restorable> result = new ArrayList<>();
        List sortedRecords;
        if (clazz == MostFarVisitDailyDBRecord.class) {
            dailyList = new ArrayList<>();
            for (Restorable rec : recordList) {
                dailyList.add((MostFarVisitDailyDBRecord) rec);
            }
            Collections.sort(dailyList, (first, second) -> compareDailyTimestamp(first, second));
            result.addAll(dailyList);
        } else if (clazz == MostFarVisitTotalDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((MostFarVisitTotalDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> compareTotalTimestamp((MostFarVisitTotalDBRecord) first, (MostFarVisitTotalDBRecord) second));
            result.addAll((Collection<? extends Restorable>) sortedRecords);
        } else if (clazz == PrefVisitDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((PrefVisitDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> comparePrefVisitTime((PrefVisitDBRecord) first, (PrefVisitDBRecord) second));
            result.addAll((Collection<? extends Restorable>) sortedRecords);
        } else if (clazz == ScenarioHistoryDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((ScenarioHistoryDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> compareScenarioUpdate((ScenarioHistoryDBRecord) first, (ScenarioHistoryDBRecord) second));
            HashMap scenarioMap = new HashMap();
            for (ScenarioHistoryDBRecord scenario : (List<ScenarioHistoryDBRecord>) sortedRecords) {
                if (scenarioMap.containsKey(scenario.mScenarioNo)) {
                    // Dropping the earlier record keeps one entry per scenario number, still in
                    // ascending time order.
                    result.remove(scenarioMap.get(scenario.mScenarioNo));
                }
                scenarioMap.put(scenario.mScenarioNo, scenario);
                result.add(scenario);
            }
        } else if (clazz == ChargeLessTimeHistoryDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((ChargeLessTimeHistoryDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> BackupMergeClient.compareChargeLessHistoryTimestamp((ChargeLessTimeHistoryDBRecord) first, (ChargeLessTimeHistoryDBRecord) second));
            result.addAll((Collection<? extends Restorable>) sortedRecords);
        } else if (clazz == CareListTodoDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((CareListTodoDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> compareCareListAdded((CareListTodoDBRecord) first, (CareListTodoDBRecord) second));
            result.addAll((Collection<? extends Restorable>) sortedRecords);
        } else if (clazz == EventVisitDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((EventVisitDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> compareEventInsertTime((EventVisitDBRecord) first, (EventVisitDBRecord) second));
            HashMap eventMap = new HashMap();
            for (EventVisitDBRecord event : (List<EventVisitDBRecord>) sortedRecords) {
                if (eventMap.containsKey(event.mIndex)) {
                    result.remove(eventMap.get(event.mIndex));
                }
                eventMap.put(event.mIndex, event);
                result.add(event);
            }
        } else if (clazz == SpotVisitDBRecord.class) {
            sortedRecords = new ArrayList<>();
            for (Restorable rec : recordList) {
                sortedRecords.add((SpotVisitDBRecord) rec);
            }
            Collections.sort((List<Restorable>) sortedRecords, (first, second) -> compareSpotInsertTime((SpotVisitDBRecord) first, (SpotVisitDBRecord) second));
            HashMap spotMap = new HashMap();
            for (SpotVisitDBRecord spot : (List<SpotVisitDBRecord>) sortedRecords) {
                if (spotMap.containsKey(spot.mIndex)) {
                    result.remove(spotMap.get(spot.mIndex));
                }
                spotMap.put(spot.mIndex, spot);
                result.add(spot);
            }
        }
        return result;
    }

    /**
     * Deletes each file in the local backup directory whose name starts with merged_. listFiles
     * returns null when the directory is missing or cannot be read, which counts as nothing to
     * delete; delete results are not checked.
     */
    public static void deleteMergedFiles(Context context) {
        String backupDir = BackupHelper.getLocalBackupDir(context);
        File[] files = new File(backupDir).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.getName().startsWith("merged_")) continue;
            if (file.exists()) {
                DebugLog.debugLog("CocoroBackupMergeDBClient", "Delete File: " + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Keys on the exact runtime class, so the class-literal lookups in mergeRecords match only
     * records of exactly that type, never a subclass. Each list keeps the input order.
     */
    private HashMap groupByClass(List<Restorable> records) {
        HashMap groups = new HashMap();
        for (Restorable rec : records) {
            Class type = rec.getClass();
            if (!groups.containsKey(type)) {
                groups.put(type, new ArrayList<>());
            }
            List group = (List) groups.get(type);
            group.add(rec);
        }
        return groups;
    }

    /**
     * Returns the absolute path of the first merged_ file listed in the backup directory, or null
     * if the directory cannot be listed or holds none. listFiles has no defined order, so with
     * several merged_ files the pick is arbitrary; mergeRecords deletes old ones before writing.
     * Every name checked is logged.
     */
    public static String findMergedFile(Context context) {
        String restoreFolder = BackupHelper.getLocalBackupDir(context);
        File[] files = new File(restoreFolder).listFiles();
        if (files == null) return null;
        for (File file : files) {
            DebugLog.debugLog("CocoroBackupMergeDBClient", "Merged File file: " + file.getName());
            if (!file.getName().startsWith("merged_")) continue;
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Fourteen-digit local time stamp from year down to second, giving merged file names that
     * differ with each second.
     */
    private String formatTimestamp() {
        return (String) DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
    }

    /**
     * Ascending by timestamp; Long.compare avoids the overflow that subtracting two longs could
     * cause. The time comparators below follow the same pattern.
     */
    private static int compareDailyTimestamp(MostFarVisitDailyDBRecord first, MostFarVisitDailyDBRecord second) {
        return Long.compare(first.mData.getTimestamp(), second.mData.getTimestamp());
    }

    private static int compareTotalTimestamp(MostFarVisitTotalDBRecord first, MostFarVisitTotalDBRecord second) {
        return Long.compare(first.mData.getTimestamp(), second.mData.getTimestamp());
    }

    private static int comparePrefVisitTime(PrefVisitDBRecord first, PrefVisitDBRecord second) {
        return Long.compare(first.mVisitTime, second.mVisitTime);
    }

    private static int compareScenarioUpdate(ScenarioHistoryDBRecord first, ScenarioHistoryDBRecord second) {
        return Long.compare(first.mLastUpdateDime, second.mLastUpdateDime);
    }

    private static int compareChargeLessHistoryTimestamp(ChargeLessTimeHistoryDBRecord first, ChargeLessTimeHistoryDBRecord second) {
        return Long.compare(first.mData.getTimestamp(), second.mData.getTimestamp());
    }

    private static int compareCareListAdded(CareListTodoDBRecord first, CareListTodoDBRecord second) {
        return Long.compare(first.mAddedTimestamp, second.mAddedTimestamp);
    }

    private static int compareEventInsertTime(EventVisitDBRecord first, EventVisitDBRecord second) {
        return Long.compare(first.mInsertTime, second.mInsertTime);
    }

    private static int compareSpotInsertTime(SpotVisitDBRecord first, SpotVisitDBRecord second) {
        return Long.compare(first.mInsertTime, second.mInsertTime);
    }

    /**
     * Swapping the arguments makes this descending, so the largest value sorts first and
     * selectBestRecords keeps it.
     */
    private static int compareValueDescending(MostFarVisitDBRecord first, MostFarVisitDBRecord second) {
        return Double.compare(second.mData.getValue(), first.mData.getValue());
    }

    /**
     * Ascending, so the smallest value sorts first; used for the west and south groups.
     */
    private static int compareMostFarValueAscending(MostFarVisitDBRecord first, MostFarVisitDBRecord second) {
        return Double.compare(first.mData.getValue(), second.mData.getValue());
    }

    /**
     * Descending over long values, so the largest charge-less value for a period sorts first.
     */
    private static int compareChargeLessValueDescending(ChargeLessTimeDBRecord first, ChargeLessTimeDBRecord second) {
        return Long.compare(second.mData.getValue(), first.mData.getValue());
    }

    /**
     * Reads fileName1 and fileName2 with one password into separate lists and merges them.
     * Argument order shapes the result: mergeRecords takes main types and most shared keys from
     * fileName2, and visit types plus emopa_id from fileName1. Returns the path of the newly
     * written file.
     */
    public String mergeBackups(Context context, String password, String fileName1, String fileName2) {
        ArrayList firstRecords = new ArrayList();
        ArrayList secondRecords = new ArrayList();
        BackupHelper.readBackupFile(context, password, fileName1, firstRecords);
        BackupHelper.readBackupFile(context, password, fileName2, secondRecords);
        return mergeRecords(context, password, firstRecords, secondRecords);
    }
}
