/*
 * Keeps per-scenario view history in a content provider table keyed by a "type_id_episode" string,
 * storing a view count and the last view time. recordView raises the count, inserting or updating
 * depending on whether a count was found. deleteView, daysSinceLastView and sumViewCount treat
 * each listed dual type together with the "char" key of the same id and episode.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public abstract class ScenarioHistory {
    private static final Uri scenarioHistoryUri = Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/scenariohistory");
    /**
     * For these types, deleting, measuring recency and summing counts also cover the char entry
     * with the same id and episode.
     */
    private static final List dualScenarioTypes = Arrays.asList("emo", "saquo", "tsubuta", "emo_light", "saquo_light");

    /**
     * Writes count+1 with the current time; a stored count of 0, or no row at all, leads to an
     * insert rather than an update.
     */
    public static void recordView(Context context, String type, String id, int episodeNo) {
        int viewCount = getStoredViewCount(context, type, id, episodeNo);
        String scenarioNo = buildScenarioKey(type, id, episodeNo);

        ContentValues values = new ContentValues();
        values.put("SCENARIO_NO", scenarioNo);
        values.put("VIEW_COUNT", viewCount + 1);
        values.put("LAST_UPDATE_DATE", System.currentTimeMillis());

        if (viewCount == 0) {
            context.getContentResolver().insert(scenarioHistoryUri, values);
        } else {
            context.getContentResolver().update(scenarioHistoryUri, values, "SCENARIO_NO = ?", new String[]{scenarioNo});
        }
    }

    public static void clearHistory(Context context) {
        context.getContentResolver().delete(scenarioHistoryUri, null, null);
    }

    public static void deleteView(Context context, String type, String id, int episodeNo) {
        String scenarioNo = buildScenarioKey(type, id, episodeNo);

        // For a dual type, both its own key and the char key are deleted.
        if (dualScenarioTypes.contains(type)) {
            String charScenarioNo = buildScenarioKey("char", id, episodeNo);
            String[] nos = {scenarioNo, charScenarioNo};
            context.getContentResolver().delete(scenarioHistoryUri, "SCENARIO_NO = ? OR SCENARIO_NO = ?", nos);
        } else {
            context.getContentResolver().delete(scenarioHistoryUri, "SCENARIO_NO = ?", new String[]{scenarioNo});
        }
    }

    /**
     * For example, type emo, id 12 and episode 3 give "emo_12_3".
     */
    private static String buildScenarioKey(String type, String id, int episodeNo) {
        return type + "_" + id + "_" + episodeNo;
    }

    /**
     * Returns whole days since the newest matching last view, using the rows sorted by
     * LAST_UPDATE_DATE descending. Returns 0 when never viewed or when no cursor comes back, so
     * "never viewed" and "viewed today" give the same result.
     */
    public static int daysSinceLastView(Context context, String type, String id, int episodeNo) {
        String scenarioNo = buildScenarioKey(type, id, episodeNo);
        Cursor cursor;

        if (dualScenarioTypes.contains(type)) {
            String charScenarioNo = buildScenarioKey("char", id, episodeNo);
            String[] nos = {scenarioNo, charScenarioNo};
            String where = "SCENARIO_NO = ? OR SCENARIO_NO = ?";
            cursor = context.getContentResolver().query(scenarioHistoryUri,
                    new String[]{"LAST_UPDATE_DATE"}, where, nos, "LAST_UPDATE_DATE DESC");
        } else {
            cursor = context.getContentResolver().query(scenarioHistoryUri,
                    new String[]{"LAST_UPDATE_DATE"}, "SCENARIO_NO = ?", new String[]{scenarioNo},
                    "LAST_UPDATE_DATE DESC");
        }
        if (cursor == null) {
            return 0;
        }

        int days = 0;
        if (cursor.moveToFirst()) {
            long lastUpdate = cursor.getLong(cursor.getColumnIndex("LAST_UPDATE_DATE"));
            // Integer division by 86,400,000 ms drops partial days; for example, a view 36 hours
            // ago gives 1.
            days = (int) ((System.currentTimeMillis() - lastUpdate) / (1000 * 60 * 60 * 24));
        }
        cursor.close();
        return days;
    }

    /**
     * Adds VIEW_COUNT over every matching row, so a dual type counts both its own views and its
     * char views; returns 0 when none exist.
     */
    public static int sumViewCount(Context context, String type, String id, int episodeNo) {
        String scenarioNo = buildScenarioKey(type, id, episodeNo);
        Cursor cursor;

        if (dualScenarioTypes.contains(type)) {
            String charScenarioNo = buildScenarioKey("char", id, episodeNo);
            String[] nos = {scenarioNo, charScenarioNo};
            String where = "SCENARIO_NO = ? OR SCENARIO_NO = ?";
            cursor = context.getContentResolver().query(scenarioHistoryUri,
                    new String[]{"VIEW_COUNT"}, where, nos, null);
        } else {
            cursor = context.getContentResolver().query(scenarioHistoryUri, new String[]{"VIEW_COUNT"},
                    "SCENARIO_NO = ?", new String[]{scenarioNo}, null);
        }
        if (cursor == null) {
            return 0;
        }

        int total = 0;
        while (cursor.moveToNext()) {
            total += cursor.getInt(cursor.getColumnIndex("VIEW_COUNT"));
        }
        cursor.close();
        return total;
    }

    /**
     * Reads the count for the exact key only, without the char pairing; returns 0 when the row or
     * cursor is missing.
     */
    private static int getStoredViewCount(Context context, String type, String id, int episodeNo) {
        String scenarioNo = buildScenarioKey(type, id, episodeNo);
        String[] args = {scenarioNo};
        Cursor cursor = context.getContentResolver().query(scenarioHistoryUri,
                new String[]{"VIEW_COUNT"}, "SCENARIO_NO = ?", args, null);
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("VIEW_COUNT"));
        }
        cursor.close();
        return count;
    }
}
