/*
 * Fills the app's data stores with fixed dummy rows from a one-entry debug dialog, for testing
 * backup. showDialog builds a ListView over the titles list. A tap runs through onDialogItemClick
 * and handleItemClick, and position 0 starts insertDummyData on a new thread. That method works
 * through each store in turn: content providers, repositories, a SQLite database and the default
 * shared preferences. It reuses one ContentValues object and one captured timestamp. Toasts at the
 * start and end are posted to the main looper, because the work runs off the UI thread.
 */
package app.debug;

import app.character.CharacterFormatException;
import app.character.ScenarioConfig;
import app.db.CareListRepository;
import app.db.HabitRepository;
import app.db.InterestsManager;
import app.db.PhotoHistoryUris;
import app.facility.VisitDatabase;
import app.history2.SpeakCountHistoryDao;
import app.history2.SpeakCountHistoryHelper;
import app.interests.WordDao;
import app.util.DebugLog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.backup.MostFarVisitDBRecord;
import jp.co.welrirel.android.emopar.backup.Restorable;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.contact.EventInfo2;
import jp.co.welrirel.android.environment.db.contact.GetOnOffHistory;
import jp.co.welrirel.android.environment.db.contact.HomeData;
import jp.co.welrirel.android.environment.db.contact.LocationPoints;
import jp.co.welrirel.android.environment.db.contact.Locations;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.contact.MyElement;
import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import jp.co.welrirel.android.environment.db.contact.PedometerHistory;
import jp.co.welrirel.android.environment.db.contact.PrefVisit;
import jp.co.welrirel.android.environment.db.contact.Spot2;
import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;
import jp.co.welrirel.android.environment.db.data.HabitHistoryData;
import jp.co.welrirel.android.environment.db.data.HabitSummaryData;
import jp.co.welrirel.android.environment.db.data.InterestsDBRecord;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;
import jp.co.welrirel.android.environment.db.data.RailRoute;

/**
 * Holds the last service passed to showDialog, along with a log tag, a text prefix and the
 * dialog's item titles. It has no constructor of its own, so showDialog is the only entry point
 * that sets state.
 */
public class DebugBackupDataDialog {

	/**
	 * Assigned on each showDialog call; the dummy-data path below does not read it.
	 */
	EmoparService service;
	/**
	 * Log tag passed to every DebugLog call in insertDummyData, so the per-section progress lines
	 * can be filtered together.
	 */
	String tag = "DebugCreateFullBackupDataDialog";
	/**
	 * Joined with a counter to make distinct text values, e.g. testPrefix + 3 gives
	 * "BACKUP_TEST3"; used for far-visit types, photo categories, topic words, care-list items,
	 * news keywords and rail station ids.
	 */
	String testPrefix="BACKUP_TEST";
    /**
     * The list index of each title is the position the click listener passes on, so the single
     * entry here is position 0, the only case handleItemClick acts on.
     */
    private List titles = new ArrayList() {{
        add("ダミーデータ登録");
    }};

    /**
     * Only id 0 does anything; any other position is ignored. The insert runs on a fresh thread
     * because it issues thousands of provider and database writes that would otherwise block the
     * UI thread.
     */
    private void handleItemClick(Context context, int id) {
        if (id == 0) {
            new Thread(() -> insertDummyData(context)).start();
        }
    }

    /**
     * Posts the toast to the main looper because callers run on the worker thread started by
     * handleItemClick, and a Toast must be created on a thread with a Looper.
     */
    private void showToast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Empties and refills many stores with fixed dummy rows. Most sections delete their table
     * first, so a repeat run gives the same row counts. Everything runs on a background thread
     * started by the list click, one insert call per row; the largest section writes 10000 rows.
     */
    private void insertDummyData(Context context) {

        // One instance is shared by every section, and each row calls clear() before its puts, so
        // columns from an earlier table never leak into the next insert.
        ContentValues values = new ContentValues();
        // Captured once; sections add the loop counter in milliseconds, so rows get distinct,
        // increasing timestamps such as now, now + 1, now + 2.
        long now = System.currentTimeMillis();

        DebugLog.debugLog(tag, "now = "+now);

        DebugLog.debugLog(tag, "start dummy");
        // Posted rather than shown directly, so it can appear while the loops below are already
        // running.
        showToast(context,"格納開始");

        // ----------------------------------------------------
        // 行動履歴（動作）
        // ----------------------------------------------------
        HabitRepository.deleteHabitHistories(context);
        // Writes 1500 rows through HabitRepository rather than a content URI; only the fourth
        // constructor argument, now + count, varies per row.
        for(int count = 0; count < 1500; count++) {
            HabitRepository.insertHabitHistory(context, new HabitHistoryData(count, 1, 200, now + count, 10));
        }
        DebugLog.debugLog(tag,"HabitHistoryDBRecord");

        // ----------------------------------------------------
        // 行動履歴（位置）
        // ----------------------------------------------------
        context.getContentResolver().delete(Locations.CONTENT_URI, null, null);
        for(int count = 0; count < 6000; count++) {
            values.clear();
            // Integer division turns milliseconds into whole seconds, so neighbouring counts share
            // a value: with now = 1000500, counts 0 to 499 store 1000 and counts 500 to 1499 store
            // 1001.
            values.put("TIME", (now + count) / 1000);
            values.put("LATITUDE", 34.2347);
            values.put("LONGITUDE", 131.2817);
            values.put("ACCURACY","7.5");
            values.put("PROVIDER","Last");
            context.getContentResolver().insert(Locations.CONTENT_URI, values);
        }
        DebugLog.debugLog(tag,"LocationDBRecord");

        // ----------------------------------------------------
        // 行動履歴（位置履歴）
        // ----------------------------------------------------
        context.getContentResolver().delete(LocationPoints.URI, null, null);
        // All 100 rows share the same LOCATIONKEY and POINT; only TIMESTAMP differs.
        for(int count = 0; count < 100; count++) {
            values.clear();
            values.put("TIMESTAMP",now + count);
            values.put("LOCATIONKEY",65247954);
            values.put("POINT", Double.valueOf(3.02694439888));
            context.getContentResolver().insert(LocationPoints.URI, values);
        }
        DebugLog.debugLog(tag,"LocationPointDBRecord");
        // ----------------------------------------------------
        // 行動履歴（歩数）
        // ----------------------------------------------------
        context.getContentResolver().delete(PedometerHistory.URI, null, null);
        // The step, time and distance values are put as strings, so their stored form depends on
        // the column affinity of the pedometer table.
        for(int count = 0; count < 30; count++) {
            values.clear();
            values.put("TIMESTAMP", now + count);
            values.put("STEP", "2000");
            values.put("STEPTIME", "1000000");
            values.put("STEPDISTANCE", "2.0");
            context.getContentResolver().insert(PedometerHistory.URI, values);
        }
        DebugLog.debugLog(tag,"PedometerHistoryDBRecord");
        // ----------------------------------------------------
        // 行動履歴（最遠）
        // ----------------------------------------------------
        context.getContentResolver().delete(MostFarVisit.URI_DAILY, null, null);
        // TYPE is unique per row, "BACKUP_TEST0" through "BACKUP_TEST449", unlike the
        // total-distance section below, where every row uses "Distance".
        for(int count = 0; count < 450; count++) {
            values.clear();
            values.put("TYPE",testPrefix+count);
            values.put("VALUE","100000");
            values.put("TIMESTAMP",now+count);
            values.put("LATITUDE",34.2347);
            values.put("LONGITUDE",131.2817);
            context.getContentResolver().insert(MostFarVisit.URI_DAILY, values);
        }
        DebugLog.debugLog(tag,"MostFarVisitDailyDBRecord");
        // ----------------------------------------------------
        // 行動履歴（最遠）
        // ----------------------------------------------------
        context.getContentResolver().delete(MostFarVisit.URI_TOTAL_DISTANCE, null, null);
        // Same provider class as the daily section but a separate URI, so the daily rows just
        // written are not touched by this delete.
        for(int count = 0; count < 200; count++) {
            values.clear();
            values.put("TYPE","Distance");
            values.put("VALUE","100000");
            values.put("TIMESTAMP",now+count);
            values.put("LATITUDE",34.2347);
            values.put("LONGITUDE",131.2817);
            context.getContentResolver().insert(MostFarVisit.URI_TOTAL_DISTANCE, values);
        }
        DebugLog.debugLog(tag,"MostFarVisitTotalDBRecord");
        // ----------------------------------------------------
        // その他（バッテリー）
        // ----------------------------------------------------
        context.getContentResolver().delete(ChargeLessTime.URI_HISTORY, null, null);
        // TIMESTAMP and LAST_UNPLUG_TIMESTAMP carry the same value on each row, both now + count.
        for(int count = 0; count < 270; count++) {
            values.clear();
            values.put("VALUE", Double.valueOf(23984036));
            values.put("TIMESTAMP",now+count);
            values.put("LAST_UNPLUG_TIMESTAMP", now+count);
            context.getContentResolver().insert(ChargeLessTime.URI_HISTORY, values);
        }
        DebugLog.debugLog(tag,"ChargeLessTimeHistoryDBRecord");
        // ----------------------------------------------------
        // その他（よく行く場所）
        // ----------------------------------------------------
        context.getContentResolver().delete(PrefVisit.URI, null, null);
        // All 100 rows are identical: same PREFID, both visit times set to now with no counter,
        // and the same STAYTIME.
        for(int count = 0; count < 100; count++) {
            values.clear();
            values.put("PREFID","34");
            values.put("VISITTIME",now);
            values.put("LASTVISITTIME",now);
            values.put("STAYTIME", 100000);
            context.getContentResolver().insert(PrefVisit.URI, values);
        }
        DebugLog.debugLog(tag,"PrefVisitDBRecord");
        // ----------------------------------------------------
        // その他（行ったことがある場所）
        // ----------------------------------------------------
        VisitDatabase.clear(context);
        // Goes through VisitDatabase.clear and insertVisit instead of a content URI. The counter
        // itself is passed as one argument and now + count as three others; the remaining
        // arguments are fixed.
        for(int count = 0; count < 10000; count++) {
            VisitDatabase.insertVisit(context,now+count,now+count,"55409007","広島駅",34.2347,131.2817,0L,count,now+count,0);
        }
        DebugLog.debugLog(tag,"VisitCacheDBRecord");
        // ----------------------------------------------------
        // Event（場所idから経験を呼び出す情報）
        // ----------------------------------------------------
        context.getContentResolver().delete(EventInfo2.URI_VISIT, null, null);
        // Each of the 300 rows has the same _index, name and embedding text; only visit_start,
        // visit_end and insert_time advance with the counter.
        for(int count = 0; count < 300; count++) {
            values.clear();
            values.put("_index",1241);
            values.put("name","湯田温泉「山口紙芝居の会の定期上演");
            values.put("visit_start",now+count);
            values.put("visit_end",now+count);
            values.put("embedding","0.01,0.04,0.03,-0.02,-0.00,-0.03,0.05,-0.03,0.01,-0.02,0.03,-0.01,-0.04,-0.02,-0.01,-0.02,-0.01,-0.02,-0.04,0.06,-0.00,0.02,-0.02,0.03,0.00,0.01,0.00,-0.04,-0.01,-0.02,0.01,-0.02,-0.03,0.06,0.03,0.02,-0.01,0.01,-0.17,-0.01,-0.04,-0.02,-0.01,0.01,-0.01,0.00,0.02,-0.03,-0.02,-0.02,0.03,-0.02,-0.00,0.03,-0.00,0.03,-0.02,0.02,0.03,0.02,-0.03,-0.00,-0.03,0.01,-0.01,0.01,0.03,0.03,0.03,-0.07,0.05,-0.05,0.01,0.04,0.03,-0.07,-0.03,0.04,0.05,-0.06,-0.02,0.03,-0.05,0.00,0.01,-0.01,0.07,-0.03,-0.00,-0.01,0.02,-0.00,-0.03,0.01,-0.03,-0.01,-0.02,0.04,-0.02,-0.04,0.00,-0.03,0.04,-0.05,0.03,-0.01,0.00,0.03,-0.00,-0.04,0.04,-0.01,-0.07,-0.03,0.02,-0.03,-0.03,-0.01,0.03,-0.01,0.01,-0.03,0.00,0.00,0.02,-0.03,0.02,0.04,-0.00,0.03,-0.00,0.04,-0.03,-0.05,-0.02,-0.02,-0.03,-0.01,-0.03,0.07,0.01,-0.00,-0.01,0.02,0.00,0.03,-0.02,0.04,-0.00,0.01,-0.05,0.03,-0.00,-0.01,-0.04,-0.02,0.03,0.03,0.02,-0.02,0.03,0.00,0.04,0.01,0.05,0.01,0.03,0.02,-0.01,-0.03,-0.00,0.04,-0.02,-0.02,0.01,-0.02,0.05,-0.05,0.01,0.02,0.00,-0.01,-0.02,-0.04,-0.05,-0.02,-0.03,-0.01,-0.01,-0.01,0.02,-0.01,-0.00,-0.03,-0.00,-0.01,-0.01,-0.00,-0.01,0.06,-0.02,-0.01,0.04,-0.01,-0.01,0.02,-0.00,-0.01,-0.01,0.01,0.03,-0.03,0.00,-0.00,0.01,-0.02,-0.00,0.04,0.01,-0.02,-0.02,0.02,-0.02,0.01,0.03,0.02,-0.01,0.02,0.03,0.01,-0.00,0.00,0.02,0.00,-0.02,-0.03,0.02,-0.04,0.01,0.03,-0.02,0.03,0.06,-0.02,-0.03,0.02,-0.00,0.06,0.09,-0.03,-0.02,-0.01,-0.01,0.02,-0.02,0.03,-0.04,-0.01,0.04,-0.01,0.02,0.02,0.00,0.02,0.00,0.01,0.03,0.04,-0.01,-0.02,-0.00,-0.00,0.00,0.03,-0.03,-0.01,-0.06,-0.04,0.03,0.03,-0.08,0.00,-0.01,0.01,0.03,-0.03,0.03,0.02,0.01,0.00,0.00,0.08,0.01,0.00,-0.01,0.01,-0.01,-0.03,-0.01,0.01,0.02,0.02,-0.02,-0.06,0.04,0.02,-0.02,0.04,0.05,-0.01,0.02,-0.01,0.04,0.00,0.01,0.00,-0.02,-0.06,-0.06,0.01,0.00,0.01,-0.04,-0.01,-0.00,0.03,0.03,0.02,-0.02,-0.01,0.01,0.03,-0.02,0.04,-0.00,0.02,-0.00,-0.05,-0.04,0.05,0.02,0.03,-0.00,0.02,-0.02,-0.00,0.02,-0.03,0.02,0.04,0.00,-0.01,0.02,-0.00,-0.00,0.04,-0.01,0.00,0.00,0.04,-0.00,-0.03,0.04,0.00,0.01,0.00,-0.06,0.02,0.02,-0.01,0.05,-0.01,-0.03,-0.04,-0.02,-0.04,-0.06,0.01,-0.01,0.03,0.02,-0.02,-0.01,0.03,-0.02,0.04,-0.01,-0.03,0.02,0.01,-0.00,0.02,-0.00,-0.00,0.02,-0.03,0.02,0.00,0.07,0.01,-0.02,0.05,0.03,-0.02,-0.05,0.01,0.03,-0.01,-0.03,0.01,0.02,-0.04,-0.05,0.01,0.03,-0.01,-0.00,0.02,0.03,-0.00,-0.03,0.01,-0.01,-0.03,0.02,0.02,-0.01,0.06,0.03,0.04,-0.01,0.02,-0.05,-0.02,0.01,0.02,0.02,-0.01,0.01,-0.04,0.01,-0.03,0.05,0.02,-0.03,-0.01,0.01,-0.00,-0.02,-0.01,-0.02,-0.00,-0.07,0.01,-0.03,-0.04,-0.04,-0.02,-0.03,0.03,-0.01,-0.00,-0.02,0.02,-0.05,-0.07,-0.03,-0.03,0.05,0.01,0.05,-0.02,0.02,0.03,0.05,-0.01,0.06,-0.02,0.02,0.02,-0.05,-0.00,0.03,-0.03,0.03,-0.01,0.01,-0.02,0.02,-0.04,0.02,-0.03,0.03,0.02,0.01,-0.01,0.04,-0.03,0.01,-0.00,-0.02,-0.01,-0.00,0.02,0.01,-0.03,-0.01,-0.06,-0.02,0.03,0.00,-0.01,0.08,0.02,-0.02,0.00,0.00,-0.03,0.02,-0.01,0.03,0.05,0.05,0.01,-0.01,-0.04,0.04,0.02,0.04,0.01,-0.02,0.05,-0.02,0.01,0.00,-0.00,-0.01,0.01,-0.02,0.04,0.06,0.02,0.01,-0.06,0.02,-0.01,-0.01,0.00,0.04,0.00,-0.00,0.08,0.01,0.04,-0.00,0.01,0.02,0.01,0.00,0.04,0.02,0.02,-0.01,0.03,-0.06,-0.04,-0.00,-0.06,-0.01,0.03,0.03,0.00,0.03,-0.04,0.02,-0.04,0.01,0.01,-0.02,0.01,0.01,-0.09,0.03,-0.03,-0.02,0.03,0.02,0.02,0.00,0.00,0.00,0.00,0.02,-0.03,-0.00,-0.01,-0.03,0.00,-0.01,-0.07,0.01,-0.03,0.02,-0.61,0.03,-0.01,0.03,-0.02,0.01,-0.00,-0.05,0.01,-0.00,-0.01,0.02,-0.05,-0.01,-0.00,-0.02,0.01,0.02,-0.04,-0.06,-0.00,0.01,-0.00,-0.02,-0.01,0.01,-0.03,0.00,-0.03,0.01,-0.02,-0.06,0.01,0.02,0.03,0.01,-0.03,-0.00,-0.01,0.04,0.00,-0.05,0.05,-0.01,0.02,0.02,-0.00,0.05,-0.02,0.05,-0.06,-0.03,0.03,0.04,-0.00,-0.04,-0.02,0.03,-0.02,0.03,-0.01,-0.00,-0.03,0.02,-0.04,0.01,0.01,-0.01,-0.02,0.04,0.01,0.01,-0.00,-0.06,0.01,0.01,-0.04,0.01,0.01,-0.02,-0.01,0.02,0.01,-0.01,-0.00,0.02,0.01,0.07,0.01,-0.01,0.03,0.05,-0.06,0.02,-0.02,-0.01,0.02,-0.02,0.01,-0.03,-0.03,-0.01,0.00,-0.03,0.02,-0.01,-0.00,0.01,0.08,-0.04,-0.00,-0.02,0.01,0.02,-0.01,-0.02,0.00,-0.01,0.01,0.00,0.02,-0.03,-0.04,0.06,-0.02,0.04,0.01,0.04,0.04,-0.01,-0.00,0.01,-0.03,0.01,0.01,-0.01,-0.01,0.03,0.00,-0.02,-0.02,-0.01,0.01,0.02,0.04,0.04,0.04,0.01,-0.01,-0.01,0.04,0.03,-0.00,0.03,0.03,-0.04,-0.00,-0.02,-0.01,0.02,-0.03,-0.02,0.01,-0.01,-0.01");
            values.put("insert_time",now+count);
            context.getContentResolver().insert(EventInfo2.URI_VISIT, values);
        }
        DebugLog.debugLog(tag,"EventVisitDBRecord");
        // ----------------------------------------------------
        // Spot（場所idから経験を呼び出す情報）
        // ----------------------------------------------------
        context.getContentResolver().delete(Spot2.URI_VISIT, null, null);
        // Same shape as the event section above, plus latitude and longitude columns; again only
        // the time columns vary per row.
        for(int count = 0; count < 300; count++) {
            values.clear();
            values.put("_index",5288);
            values.put("name","広島空港");
            values.put("latitude",34.2347);
            values.put("longitude",131.2817);
            values.put("visit_start",now+count);
            values.put("visit_end",now+count);
            values.put("embedding","0.02,0.05,-0.06,0.0,0.0,-0.02,0.0,-0.04,-0.04,-0.04,0.01,0.02,0.0,-0.03,0.0,0.0,-0.05,0.03,-0.04,-0.04,0.06,-0.03,0.02,0.0,-0.03,0.02,0.03,0.0,0.04,-0.02,0.02,0.02,-0.02,-0.08,0.01,-0.01,-0.03,0.0,-0.01,0.02,0.03,-0.07,0.01,-0.02,0.0,-0.03,-0.03,0.01,0.01,0.0,0.04,0.01,-0.01,-0.02,0.01,0.08,0.01,0.03,0.05,-0.08,0.03,-0.04,0.01,-0.03,0.0,-0.04,-0.03,-0.01,0.0,0.02,-0.03,0.03,0.04,0.02,-0.02,0.07,-0.01,-0.05,-0.03,0.07,-0.02,-0.03,0.02,-0.06,0.01,0.04,-0.01,-0.06,0.06,-0.06,-0.03,-0.02,0.04,0.0,-0.01,0.03,-0.03,0.0,0.09,-0.02,-0.03,-0.01,-0.01,-0.04,0.04,-0.04,-0.02,0.0,0.0,-0.05,0.01,-0.05,-0.03,-0.05,-0.01,0.0,0.03,-0.08,-0.03,0.02,-0.01,-0.01,-0.04,0.08,0.02,-0.01,0.02,-0.04,0.04,0.04,-0.06,0.04,0.01,-0.03,-0.02,0.02,0.0,0.02,-0.03,0.05,0.01,-0.04,0.0,-0.01,0.0,-0.05,-0.05,-0.04,0.04,-0.05,-0.04,-0.01,0.08,0.02,0.01,-0.01,0.06,-0.01,0.02,0.02,-0.05,0.0,-0.05,0.02,0.02,-0.02,0.01,-0.03,0.06,-0.06,0.02,0.03,0.02,0.0,-0.01,-0.02,0.0,-0.03,-0.06,0.06,-0.06,0.06,-0.07,-0.05,0.02,0.09,0.02,0.03,-0.04,-0.02,-0.04,0.01,0.02,0.02,0.0,0.01,0.05,-0.05,-0.1,-0.03,0.05,-0.06,0.02,0.01,0.0,0.03,-0.03,-0.01,-0.03,0.02,0.02,0.04,0.01,0.02,-0.05,0.0,-0.06,-0.03,-0.03,0.03,0.0,-0.02,0.01,-0.08,0.03,-0.02,-0.01,-0.02,0.07,0.03,0.0,0.05,-0.02,-0.02,0.04,-0.04,0.02,0.03,-0.05,0.03,-0.01,0.03,0.0,-0.03,-0.06,0.01,0.05,0.04,0.05,0.03,0.02,-0.01,0.05,-0.01,-0.01,-0.07,-0.03,-0.02,-0.01,0.01,0.08,0.02,0.02,-0.04,0.04,0.01,0.09,0.01,0.03,-0.01,0.03,-0.02,-0.01,0.03,-0.02,0.02,0.01,0.03,0.01,0.03,0.02,0.06,0.02,-0.02,0.04,0.05,0.01,0.03,0.04,-0.02,0.06,0.0,0.0,0.0,0.0,0.11,0.02,0.01,0.01,-0.01,-0.05,-0.02,0.03,0.13,-0.03,0.03,-0.04,-0.05,-0.04,0.02,-0.03,0.02,-0.04,0.0,0.01,0.0,-0.03,-0.04,-0.03,0.01,0.05,0.01,-0.03,-0.01,0.06,0.04,0.12,0.02,-0.01,0.0,0.01,-0.07,-0.03,-0.02,-0.02,0.06,0.01,0.02,-0.03,-0.01,-0.02,0.01,-0.04,0.07,-0.07,0.07,0.02,-0.02,0.03,0.05,0.02,-0.01,-0.01,0.04,0.03,0.02,-0.06,-0.02,-0.04,-0.01,-0.02,-0.07,-0.03,0.03,-0.06,0.0,0.0,0.02,-0.03,-0.08,0.0,-0.06,0.03,-0.01,-0.01,0.0,0.0,0.02,0.0,-0.03,0.01,-0.01,0.07,0.1,0.04,-0.03,0.01,-0.03,0.06,0.03,-0.05,0.04,-0.03,0.0,0.01,0.03,-0.08,0.01,0.02,-0.05,0.03,0.02,-0.01,-0.01,0.04,0.01,-0.02,-0.03,0.01,0.0,-0.05,0.03,-0.02,-0.01,-0.01,0.03,0.0,-0.07,0.03,-0.05,0.09,0.04,0.05,0.06,0.02,0.04,-0.01,-0.06,-0.01,-0.04,-0.05,0.09,-0.04,0.0,0.03,-0.02,-0.03,0.02,0.03,-0.07,0.01,0.08,-0.02,-0.01,-0.03,0.0,-0.08,0.02,-0.01,0.05,-0.02,0.01,-0.03,0.03,0.01,0.01,0.02,0.01,0.01,0.03,-0.02,-0.01,0.0,0.02,-0.02,0.07,-0.03,0.05,-0.03,0.03,0.0,-0.01,0.01,0.01,-0.03,0.02,0.04,0.0,-0.04,-0.12,0.02,0.0,-0.05,-0.03,0.02,-0.03,-0.02,0.02,-0.03,-0.01,0.05,0.02,-0.01,0.01,-0.04,0.0,0.0,0.04,-0.09,0.05,0.05,-0.04,0.01,0.05,-0.01,-0.04,-0.09,-0.03,0.06,0.01,-0.05,-0.07,0.01,0.01,-0.06,0.0,-0.04,-0.02,-0.03,0.05,0.03,-0.02,-0.02,0.01,0.03,-0.01,-0.03,-0.02,0.02,0.0,-0.02,0.06,-0.07,0.01,0.05,0.04,-0.02,0.0,0.05,-0.04,0.01,0.02,0.04,0.03,-0.04,-0.02,0.03,-0.01,0.05,-0.02,0.02,0.02,0.0,0.0,-0.03,0.03,-0.01,-0.01,0.0,0.02,0.0,0.02,-0.04,0.0,0.05,-0.01,0.02,-0.02,-0.02,0.04,-0.03,0.0,0.04,0.0,-0.04,0.01,0.01,0.0,0.02,-0.09,0.01,-0.02,-0.04,0.06,0.0,-0.02,-0.05,-0.01,0.02,-0.01,0.0,0.07,-0.01,0.05,0.03,0.01,-0.06,-0.03,0.02,-0.05,0.06,-0.02,-0.01,-0.04,0.03,-0.01,-0.01,0.02,-0.02,-0.02,0.05,-0.02,0.03,-0.02,-0.03,-0.01,0.02,0.08,-0.04,0.03,-0.06,0.0,-0.02,-0.02,-0.06,0.09,0.04,-0.01,-0.02,0.04,-0.01,-0.07,0.03,0.05,0.03,0.03,0.0,0.02,0.04,0.03,-0.06,0.07,-0.02,0.05,0.02,0.04,-0.04,-0.02,0.09,-0.04,-0.01,-0.05,0.04,0.02,0.01,0.02,-0.06,-0.03,-0.03,0.0,-0.02,-0.01,0.03,0.02,-0.04,0.01,0.04,0.02,0.0,0.06,-0.05,0.07,0.0,0.03,0.04,0.06,0.0,0.02,0.01,-0.01,-0.04,-0.02,0.06,-0.07,0.02,0.04,0.07,-0.04,0.02,-0.01,-0.01,0.04,-0.03,0.01,0.0,-0.03,0.0,0.03,0.01,0.02,-0.04,-0.01,-0.04,-0.06,-0.03,-0.02,0.02,0.04,0.0,0.01,-0.02,-0.03,0.02,0.0,-0.03,0.02,0.04,0.01,0.06,-0.01,0.0,0.01,-0.03,0.0,0.0,0.02,-0.05,0.03,-0.02,-0.03,0.04,-0.01,-0.04,-0.01,0.03,0.01,0.02,0.04,0.07,0.01,0.03,0.06,0.02,0.09,0.0,0.01,-0.05,0.04,-0.01,-0.03,0.02,-0.01,-0.01,0.0,0.02,0.0,0.01,-0.06,0.02,0.06,0.03,-0.01,0.0,0.05,-0.08,0.03,0.0,-0.04");
            values.put("insert_time",now+count);
            context.getContentResolver().insert(Spot2.URI_VISIT, values);
        }
        DebugLog.debugLog(tag,"SpotVisitDBRecord");

        // ----------------------------------------------------
        // 行動履歴（行動サマリ）
        // ----------------------------------------------------
        HabitRepository.deleteHabitSummaries(context);
        // The 100 summary rows are identical, with no timestamp argument, so they differ only in
        // whatever key the repository assigns.
        for(int count = 0; count < 100; count++) {
            HabitRepository.insertHabitSummary(context, new HabitSummaryData(1, 1, 1000, 1));
        }
        DebugLog.debugLog(tag,"HabitSummaryDBRecord");
        // ----------------------------------------------------
        // 行動履歴（家情報）
        // ----------------------------------------------------
        HabitRepository.deleteHomes(context);
        for(int count = 0; count < 20; count++) {
            // Coordinates are cast from double literals to float before being passed to HomeData.
            HabitRepository.insertHome(context, new HomeData(now + count, (float)34.2347, (float)131.2817, 1, 1));
        }
        DebugLog.debugLog(tag,"HomeDBRecord");

        // ----------------------------------------------------
        // その他（稼働時間）
        // ----------------------------------------------------
        context.getContentResolver().delete(OperatingTime.URI, null, null);
        // One row only, with a fixed START_TIME literal that does not depend on now.
        values.clear();
        values.put("START_TIME",1570000000000L);
        context.getContentResolver().insert(OperatingTime.URI, values);
        DebugLog.debugLog(tag,"OperationHistoryDBRecord");
        // ----------------------------------------------------
        // その他（キャラクター）
        // ----------------------------------------------------
        CharacterStore character = CharacterRepositoryProvider.getInstance(context);
        // All five registrations share one try block. An exception from any call skips the later
        // ones and is discarded, and the method carries on with the interests section. This
        // section deletes nothing first, so a repeat run registers the same ids "1" to "5" again.
        try {
            character.registerCharacter(new ScenarioConfig("1",null,"pkg",null,null,null,null,null,null,null,null,0,
                    false));
            character.registerCharacter(new ScenarioConfig("2",null,"pkg",null,null,null,null,null,null,null,null,0,
                    false));
            character.registerCharacter(new ScenarioConfig("3",null,"pkg",null,null,null,null,null,null,null,null,0,
                    false));
            character.registerCharacter(new ScenarioConfig("4",null,"pkg",null,null,null,null,null,null,null,null,0,
                    false));
            character.registerCharacter(new ScenarioConfig("5",null,"pkg",null,null,null,null,null,null,null,null,0,
                    false));
        }catch(Exception e){
        }
        DebugLog.debugLog(tag,"CharacterExpressionDBRecord");
        // ----------------------------------------------------
        // 行動履歴（興味）
        // ----------------------------------------------------
        WordDao.clearAll(context);
        // Clearing goes through WordDao while saving goes through InterestsManager; four records
        // whose text fields are "data1" to "data4", with the same numbers and the same time now.
        InterestsManager.saveInterest(context,new InterestsDBRecord("data1","data1","data1", 1, 1, 10, 1,null,now));
        InterestsManager.saveInterest(context,new InterestsDBRecord("data2","data2","data2", 1, 1, 10, 1,null,now));
        InterestsManager.saveInterest(context,new InterestsDBRecord("data3","data3","data3", 1, 1, 10, 1,null,now));
        InterestsManager.saveInterest(context,new InterestsDBRecord("data4","data4","data4", 1, 1, 10, 1,null,now));
        DebugLog.debugLog(tag,"InterestsDBRecord");
        // ----------------------------------------------------
        // 行動履歴（乗り物）
        // ----------------------------------------------------
        context.getContentResolver().delete(Vehicles.URI, null, null);
        // The counter runs from 1 so it can double as an explicit _id. VEHICLETYPE alternates:
        // count 1 gives (1 - 1) * 2 = 0, and count 2 gives (1 - 0) * 2 = 2.
        for(int count = 1; count <= 2000; count++) {
            values.clear();
            values.put("_id", count);
            values.put("VEHICLETYPE", (1 - (count % 2)) * 2);
            values.put("TIMESTAMP",now + count);
            values.put("ACCURACY",50);
            values.put("LATITUDE",34.2347);
            values.put("LONGITUDE",131.2817);
            context.getContentResolver().insert(Vehicles.URI, values);
        }
        DebugLog.debugLog(tag,"VehicleDBRecord");
        // ----------------------------------------------------
        // 行動履歴（乗降記録）
        // ----------------------------------------------------
        context.getContentResolver().delete(GetOnOffHistory.URI, null, null);
        // Each row pairs two vehicle ids written just above: count 1 links 1 to 2, and count 1000
        // links 1999 to 2000, so every pair runs from a type-0 row to a type-2 row. This relies on
        // the vehicle section having set _id values 1 to 2000 first.
        for(int count = 1; count <= 1000; count++) {
            values.clear();
            values.put("VEHICLE_DATA_ID_FROM",count*2-1);
            values.put("VEHICLE_DATA_ID_TO",count*2);
            context.getContentResolver().insert(GetOnOffHistory.URI, values);
        }
        DebugLog.debugLog(tag,"GetOnOffHistoryRecord");
        // ----------------------------------------------------
        // 行動履歴（最遠）
        // ----------------------------------------------------
        List<Double> values_entire = Arrays.asList(
                Double.valueOf(10),
                Double.valueOf(43.069625),
                Double.valueOf(141.355775),
                Double.valueOf(35.211572),
                Double.valueOf(137.259107)
        );
        // Parallel to values_entire: the same index picks the type and its value, e.g. index 0
        // pairs "Distance" with 10, and index 1 pairs "Dir-n" with 43.069625. Both lists have five
        // entries.
        List<String> type = Arrays.asList(
                "Distance",
                "Dir-n",
                "Dir-e",
                "Dir-s",
                "Dir-w"
        );
        // Rows are written through MostFarVisitDBRecord.restoreToDB with the "ENTIRE" key, the
        // restore path, and not by a direct insert; no delete runs for this store here. A
        // CharacterFormatException skips only the current type, and the loop moves on.
        for(int count = 0; count < type.size(); count++) {
            MostFarVisitData data = new MostFarVisitData(type.get(count), values_entire.get(count), now + count,34.2347, 131.2817);
            MostFarVisitDBRecord entire = new MostFarVisitDBRecord("ENTIRE",false, data);
            try {
                ((Restorable) entire).restoreToDB(context);
            } catch (CharacterFormatException e) {

            }
        }
        DebugLog.debugLog(tag,"MostFarVisitDBRecord");
        // ----------------------------------------------------
        // 端末（電池の減りにくい時間帯）
        // ----------------------------------------------------
        context.getContentResolver().delete(ChargeLessTime.URI_ENTIRE_PERIOD, null, null);
        // Only the entire-period URI is deleted first. The same ContentValues, not cleared between
        // the two inserts, then goes to both the entire-period and the past-three-month URIs, so
        // the two rows match.
        values.clear();
        values.put("VALUE", Double.valueOf(23984036));
        values.put("LAST_UNPLUG_TIMESTAMP",now);
        values.put("TIMESTAMP",now);
        context.getContentResolver().insert(ChargeLessTime.URI_ENTIRE_PERIOD, values);
        context.getContentResolver().insert(ChargeLessTime.URI_PAST3MONTH, values);

        DebugLog.debugLog(tag,"ChargeLessTimeDBRecord");
        // ----------------------------------------------------
        // カメラ（写真）
        // ----------------------------------------------------
        context.getContentResolver().delete(PhotoHistoryUris.PHOTO_HISTORY_URI, null, null);
        // The category is offset by one, giving "BACKUP_TEST1" through "BACKUP_TEST54".
        for(int count = 0; count < 54; count++) {
            values.clear();
            values.put("timestamp",now + count);
            values.put("category",testPrefix+(count+1));
            context.getContentResolver().insert(PhotoHistoryUris.PHOTO_HISTORY_URI, values);
        }
        DebugLog.debugLog(tag,"PhotopaHistoryDBRecord");
        // ----------------------------------------------------
        // カメラ（ねたきっかけ）
        // ----------------------------------------------------
        context.getContentResolver().delete(MyElement.URI_MYELEMENT_BASE, null, null);
        // Five topic words "BACKUP_TEST1" to "BACKUP_TEST5", all in category "photo", with
        // TIMELIMIT set to now + count.
        for(int count = 0; count < 5; count++) {
            values.clear();
            values.put("WORD",testPrefix+(count+1));
            values.put("CATEGORY", "photo");
            values.put("TIMELIMIT",now + count);
            context.getContentResolver().insert(MyElement.URI_MYELEMENT_BASE, values);
        }
        DebugLog.debugLog(tag,"PhotopaMyTopicDBRecord");
        // ----------------------------------------------------
        // ケアリスト（作業内容）
        // ----------------------------------------------------
        CareListRepository.initGuideData(context);
        // The store is reset with CareListRepository.initGuideData and not a delete, then gets
        // 5000 manual items named "BACKUP_TEST1" to "BACKUP_TEST5000"; the -1L arguments are
        // passed unchanged on every item.
        for(int count = 0; count < 5000; count++) {
            CareListRepository.insertTodoItem(context, new CareListTodoItem(testPrefix + (count+1), 1, "manual", -1L, -1L, now + count, -1L));
        }
        DebugLog.debugLog(tag,"CareListTodoDBRecord");
        // ----------------------------------------------------
        // ニュース（深堀りキーワード）
        // ----------------------------------------------------
        context.getContentResolver().delete(News.URI_VIEW_KEYWORD, null, null);
        // COUNT takes the raw counter, so the keywords have counts 0 to 99 next to words
        // "BACKUP_TEST1" to "BACKUP_TEST100".
        for(int count = 0; count < 100; count++) {
            values.clear();
            values.put("WORD",testPrefix+(count+1));
            values.put("COUNT",count);
            values.put("UPDATEMILLIS",now + count);
            context.getContentResolver().insert(News.URI_VIEW_KEYWORD, values);
        }
        DebugLog.debugLog(tag,"ViewNewsKeywordBackupRecord");
        // ----------------------------------------------------
        // ねたきっかけ（利用経路）
        // ----------------------------------------------------
        context.getContentResolver().delete(RailRoute.URI_LINE_SECTION, null, null);
        // Station ids come in consecutive pairs: count 0 gives ride "BACKUP_TEST0" and get-off
        // "BACKUP_TEST1", and count 99 gives "BACKUP_TEST198" and "BACKUP_TEST199".
        // ride_station_code is put as a string and get_off_station_code as an int.
        for(int count = 0; count < 100; count++) {
            values.clear();
            values.put("ride_station_id",testPrefix+(count*2));
            values.put("ride_station_code","6858");
            values.put("get_off_station_id",testPrefix+(count*2+1));
            values.put("get_off_station_code",6819);
            values.put("line_name","ＪＲ山陽本線");
            values.put("line_color","e91e63");
            values.put("rescue_code","0332-0418");
            values.put("rescue_name","山陽本線[姫路〜下関]");
            values.put("read_name","山陽本線");
            context.getContentResolver().insert(RailRoute.URI_LINE_SECTION, values);
        }
        DebugLog.debugLog(tag,"RailLineSectionDBRecord");
        context.getContentResolver().delete(RailRoute.URI_ROUTE, null, null);
        // line_ids holds the counter as text, "0" to "99"; every route row shares timestamp now
        // and status 3.
        for(int count = 0; count < 100; count++) {
            values.clear();
            values.put("line_ids",String.valueOf(count));
            values.put("timestamp",now);
            values.put("status",3);
            context.getContentResolver().insert(RailRoute.URI_ROUTE, values);
        }
        DebugLog.debugLog(tag,"RailRouteDBRecord");
        // ----------------------------------------------------
        // その他（しゃべってよい回数）
        // ----------------------------------------------------
        SpeakCountHistoryDao.clearHistory(context);
        // The old rows are cleared through SpeakCountHistoryDao, but new rows go straight into the
        // "open_history" table on the helper's writable database. SQLiteDatabase.insert returns -1
        // on a failed row rather than throwing, and the loop does not check the result.
        SQLiteDatabase speakDb = SpeakCountHistoryHelper.getInstance(context).getWritableDatabase();
        for(int count = 0; count < 3000; count++) {
            values.clear();
            values.put("time",now + count);
            speakDb.insert("open_history", null, values);
        }
        DebugLog.debugLog(tag,"SpeakCountHistoryDBRecord");
        // ----------------------------------------------------
        // 設定（バーチャル）
        // ----------------------------------------------------
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("preference_your_nickname","ななし");// 自分の呼び名
        editor.putString("preference_your_sex","2");// 自分の性別
        editor.putLong("preference_your_birthday",521391600000L);// 自分の生年月日
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the values are readable right away even if the file is not yet written.
        editor.apply();
        DebugLog.debugLog(tag,"PreferenceVirtualDBRecord");
        DebugLog.debugLog(tag, "end dummy");
        // Posted after apply(), so this toast can appear before the preference write reaches disk.
        showToast(context,"完了しました。");



    }

    /**
     * Only the position is forwarded; parent, view and the row id are not used.
     */
    private void onDialogItemClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(context, position);
    }

    /**
     * Builds a new adapter and ListView on every call. The item listener does not dismiss the
     * dialog, so each further tap starts another worker thread. The positive button has a null
     * listener, and AlertDialog closes the dialog when it is pressed.
     */
    public void showDialog(Context context, EmoparService service) {
        this.service = service;
        ItemAdapter itemAdapter = new ItemAdapter(context, titles);
        ListView listView = new ListView(context);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onDialogItemClick(context, parent, view, position, id));
        new AlertDialog.Builder(context).setTitle("バックアップ試験").setView(listView).setPositiveButton("キャンセル", null).create().show();
    }

    /**
     * Raw ArrayAdapter over the titles list, using the platform's simple_list_item_1 layout, whose
     * root view is a TextView.
     */
    private class ItemAdapter extends ArrayAdapter {
        public ItemAdapter(Context context, List objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because simple_list_item_1's root is a TextView. Styling is reapplied
            // on every call, since super.getView may return a recycled convertView.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // setTextSize(float) takes scaled pixels, while the two height calls below take raw
            // pixels, so the row height does not follow the text scale.
            textView.setTextSize(18f);
            textView.setHeight(120);
            textView.setMinimumHeight(120);
            // Lets long titles wrap onto more lines, with the 120-pixel height as the minimum.
            textView.setSingleLine(false);
            return textView;
        }
    }
}
