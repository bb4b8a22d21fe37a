/*
 * Fills the app's local stores with a fixed, recognisable set of records so that merging two data
 * sets can be exercised by hand. show builds a dialog that lists two choices. A tap goes through
 * onItemClick and onChoice to generateData with the row position, and onChoice then dismisses the
 * dialog that show stored in the shared field. generateData picks one of two profiles: position 1
 * gives "current" and any other value gives "backup". For each store it then clears the data and
 * writes rows stamped with that profile's step count, coordinates and label text. show must run
 * before any tap, since onChoice dismisses the dialog that show created.
 */
package app.debug;

import app.db.CareListRepository;
import app.db.DistanceHistoryDb;
import app.db.HabitRepository;
import app.db.InterestsManager;
import app.db.PhotoHistoryUris;
import app.db.ScenarioHistory;

import app.interests.WordDao;

import app.history2.SpeakCountHistoryDao;
import app.history2.SpeakCountHistoryHelper;

import app.facility.VisitDatabase;

import app.util.DateUtils;

import app.character.CharacterFormatException;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.emopar.backup.ChargeLessTimeDBRecord;
import jp.co.welrirel.android.emopar.backup.MostFarVisitDBRecord;
import jp.co.welrirel.android.emopar.backup.Restorable;
import jp.co.welrirel.android.emopar.backup.ScenarioHistoryDBRecord;
import jp.co.welrirel.android.emopar.backup.SharedDataDBRecord;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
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
import jp.co.welrirel.android.environment.db.contact.SharedData;
import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;
import jp.co.welrirel.android.environment.db.data.ChargeLessTimeData;
import jp.co.welrirel.android.environment.db.data.HabitHistoryData;
import jp.co.welrirel.android.environment.db.data.HabitSummaryData;
import jp.co.welrirel.android.environment.db.data.InterestsDBRecord;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;
import jp.co.welrirel.android.environment.db.data.RailRoute;

/*
 * マージ用データを生成する
 */
public class TestDataGenerator {

    /**
     * Labels for the dialog rows, added by an instance initializer. Their order is the position
     * passed to onChoice, so index 0 produces the "backup" profile and index 1 the "current" one.
     */
    private List options = new ArrayList() {
        {
            add("過去データの生成");
            add("現在データの生成");


        }
    };

    /**
     * Bridges the list click to onChoice. Only the row position is used; parent, view and id are
     * ignored.
     */
    private void onItemClick(Context context, AdapterView parent, View view, int position, long id) {
        onChoice(context, position);
    }

    /**
     * Positions other than 0 and 1 generate nothing but still dismiss the dialog. The dialog field
     * must already be set by show, or the dismiss call would hit a null reference.
     */
    private void onChoice(Context context, int id) {
        switch (id) {
            case 0:
                generateData(context, id);
                break;
            case 1:
                generateData(context, id);
                break;
        }
        dialog.dismiss();
    }

    /**
     * Every timestamp derives from baseTime, the current time after DateUtils.clearTimeOfDay. Rows
     * in a block are offset by i * 100000 ms, so row 3 lands at baseTime + 300000, 300 seconds
     * after row 0.
     */
    private void generateData(Context context, int id) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        DateUtils.clearTimeOfDay(cal);
        final long baseTime = cal.getTimeInMillis();
        final double latitude;
        final double longitude;
        final int stepCount;
        final String backup;
        long timestamp = baseTime;
        // Boxed constant 1 that serves as id, key and count in several records. Expressions such
        // as id2 + 1 unbox it to int 2.
        Integer id2 = 1;
        // Only id == 1 yields "current", with step count 10. Every later branch tests the backup
        // string rather than id, so the label alone decides profile-specific values.
        if (id == 1) {
            backup = "current";
            stepCount = 10;
            latitude = 43.069625;
            longitude = 141.355775;
        } else {
            backup = "backup";
            stepCount = 20;
            latitude = 26.221297;
            longitude = 127.677986;
        }
        // A single ContentValues is reused for every insert, which is why each block calls clear()
        // first. A key left over from the previous table would otherwise be sent with the next
        // row.
        ContentValues cv = new ContentValues();
        Uri uri = null;

        // Habit history and habit summary are each emptied, then refilled with five identical rows
        // keyed by id2 and carrying stepCount.
        HabitRepository.deleteHabitHistories(context);
        for (int i = 0; i < 5; i++) {
            HabitRepository.insertHabitHistory(
                    context, new HabitHistoryData(-1L, id2, id2, new Long(id2), stepCount));
        }
        HabitRepository.deleteHabitSummaries(context);
        for (int i = 0; i < 5; i++) {
            HabitRepository.insertHabitSummary(
                    context, new HabitSummaryData(id2, id2, stepCount, id2));
        }

        // A null selection asks the provider to delete every row, so this table starts empty
        // before the five inserts.
        uri = Locations.CONTENT_URI;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("TIME", timestamp + i * 100000);
            cv.put("LATITUDE", latitude);
            cv.put("LONGITUDE", longitude);
            cv.put("ACCURACY", "7.5");
            cv.put("PROVIDER", "Last");
            uri = Locations.CONTENT_URI;
            context.getContentResolver().insert(uri, cv);
        }

        uri = Vehicles.URI;
        context.getContentResolver().delete(uri, null, null);
        // Four vehicle rows with explicit _id 1 to 4. Even i gives VEHICLETYPE 2 and odd i gives
        // 0, so ids 1 and 3 get type 2 and ids 2 and 4 get type 0.
        for (int i = 0; i < 4; i++) {
            cv.clear();
            cv.put("_id", i + 1);
            switch (i % 2) {
                case 0:
                    cv.put("VEHICLETYPE", 2);
                    break;
                case 1:
                default:
                    cv.put("VEHICLETYPE", 0);
                    break;
            }
            cv.put("TIMESTAMP", timestamp + i * 100000);
            cv.put("ACCURACY", 50);
            cv.put("LATITUDE", latitude);
            cv.put("LONGITUDE", longitude);
            uri = Vehicles.URI;
            context.getContentResolver().insert(uri, cv);
        }

        uri = GetOnOffHistory.URI;
        context.getContentResolver().delete(uri, null, null);
        cv.clear();
        // The single get-on/off row links vehicle ids 1 to 2 for "current" and 3 to 4 for
        // "backup". These match the _id values written just above, so each profile points at a
        // different pair.
        if (backup.equals("current")) {
            cv.put("VEHICLE_DATA_ID_FROM", id2);
            cv.put("VEHICLE_DATA_ID_TO", id2 + 1);
        } else {
            cv.put("VEHICLE_DATA_ID_FROM", id2 + 2);
            cv.put("VEHICLE_DATA_ID_TO", id2 + 3);
        }
        uri = GetOnOffHistory.URI;
        context.getContentResolver().insert(uri, cv);

        uri = PedometerHistory.URI;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("TIMESTAMP", timestamp + i * 100000);
            // The step count is stored as text ("10" or "20"), and step time and distance as zero
            // strings.
            cv.put("STEP", String.valueOf(stepCount));
            cv.put("STEPTIME", "0");
            cv.put("STEPDISTANCE", "0.0");
            uri = PedometerHistory.URI;
            context.getContentResolver().insert(uri, cv);
        }

        uri = LocationPoints.URI;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("TIMESTAMP", timestamp + i * 100000);
            // Every point row shares the same constant location key and takes stepCount as its
            // point value.
            cv.put("LOCATIONKEY", 12345);
            cv.put("POINT", stepCount);
            uri = LocationPoints.URI;
            context.getContentResolver().insert(uri, cv);
        }

        // Photo categories read "backup1" to "backup5" or "current1" to "current5", which makes
        // each row's source profile visible after a merge.
        uri = PhotoHistoryUris.PHOTO_HISTORY_URI;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("timestamp", timestamp + i * 100000);
            cv.put("category", backup + (i + 1));
            uri = PhotoHistoryUris.PHOTO_HISTORY_URI;
            context.getContentResolver().insert(uri, cv);
        }

        uri = MyElement.URI_MYELEMENT_BASE;
        context.getContentResolver().delete(uri, null, null);
        // My-element words follow the same label-plus-index pattern, all under category "photo",
        // with the limit times spaced like the other rows.
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("WORD", backup + (i + 1));
            cv.put("CATEGORY", "photo");
            cv.put("TIMELIMIT", timestamp + i * 100000);
            uri = MyElement.URI_MYELEMENT_BASE;
            context.getContentResolver().insert(uri, cv);
        }

        // Home rows narrow the double coordinates to float for HomeData.
        HabitRepository.deleteHomes(context);
        for (int i = 0; i < 5; i++) {
            HabitRepository.insertHome(
                    context, new HomeData(timestamp + i * 100000, (float) latitude, (float) longitude, 1, 1));
        }

        // for each character
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        // Sets the label as the current value for three character names in turn. A
        // CharacterFormatException from any call skips the calls after it in this block.
        try {
            store.setCurrentCharacter("emo", backup);
            store.setCurrentCharacter("saquo", backup);
            store.setCurrentCharacter("tsubuta", backup);
        } catch (CharacterFormatException e) {
        }

        // The two profiles enable notification for different characters, so the data sets differ
        // on this point as well.
        try {
            if (backup.equals("backup")) {
                store.enableNotification("saquo");
            } else {
                store.enableNotification("tsubuta");
            }
        } catch (CharacterFormatException e) {

        }

        // Saved words are cleared before one interest record is saved, with the label text
        // repeated in its first three fields.
        WordDao.clearAll(context);

        InterestsManager.saveInterest(context, new InterestsDBRecord(backup, backup, backup, id2,
                id2, 10, id2, null, timestamp));

        // Writes a profile-specific nickname, sex code and birthday (epoch milliseconds) to
        // default shared preferences. apply() commits asynchronously, so the values may land after
        // this method returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (backup.equals("backup")) {
            editor.putString("preference_your_nickname", "ななつ");
            editor.putString("preference_your_sex", "2");
            editor.putLong("preference_your_birthday", 521391600000L);
        } else {
            editor.putString("preference_your_nickname", "やっつ");
            editor.putString("preference_your_sex", "3");
            editor.putLong("preference_your_birthday", 584636400000L);
        }
        editor.apply();

        // After clearing the history, rows go straight into the open_history table through SQLite
        // rather than a content provider. Adding stepCount to the time separates the profiles: row
        // 0 is baseTime + 10 for current and baseTime + 20 for backup.
        SpeakCountHistoryDao.clearHistory(context);
        SQLiteDatabase ldb = SpeakCountHistoryHelper.getInstance(context)
                .getWritableDatabase();
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("time", timestamp + i * 100000 + stepCount);
            ldb.insert("open_history", null, cv);
        }

        uri = News.URI_VIEW_KEYWORD;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("WORD", backup + (i + 1));
            cv.put("COUNT", stepCount);
            cv.put("UPDATEMILLIS", timestamp + i * 100000);
            uri = News.URI_VIEW_KEYWORD;
            context.getContentResolver().insert(uri, cv);
        }

        // A single line-section row with _id id2 (1) and station ids built from the label, such as
        // "backup1" and "backup2". The other columns are fixed and identical for both profiles.
        uri = RailRoute.URI_LINE_SECTION;
        context.getContentResolver().delete(uri, null, null);
        cv.clear();
        cv.put("_id", id2);
        cv.put("ride_station_id", backup + "1");
        cv.put("ride_station_code", "6858");
        cv.put("get_off_station_id", backup + "2");
        cv.put("get_off_station_code", 6819);
        cv.put("line_name", "ＪＲ山陽本線");
        cv.put("line_color", "e91e63");
        cv.put("rescue_code", "0332-0418");
        cv.put("rescue_name", "山陽本線[姫路〜下関]");
        cv.put("read_name", "山陽本線");
        uri = RailRoute.URI_LINE_SECTION;
        context.getContentResolver().insert(uri, cv);

        // The route's line_ids value "1" refers to the section row written just above with _id 1.
        // Its status column carries stepCount.
        uri = RailRoute.URI_ROUTE;
        context.getContentResolver().delete(uri, null, null);
        cv.clear();
        cv.put("line_ids", "1");
        cv.put("timestamp", timestamp);
        cv.put("status", stepCount);
        uri = RailRoute.URI_ROUTE;
        context.getContentResolver().insert(uri, cv);

        // The visit table is cleared, then filled with five visits at the profile coordinates.
        // Each visit's name fields read label plus index, and its time values all equal the row's
        // timestamp.
        VisitDatabase.clear(context);
        for (int i = 0; i < 5; i++) {
            long time = timestamp + i * 100000;
            VisitDatabase.insertVisit(context, time, time, backup + (i + 1),
                    backup + (i + 1), latitude, longitude, 0L, 0, time, 0);
        }

        // The start time is a fixed epoch-millisecond literal for each profile, independent of
        // baseTime, so it does not change from day to day.
        uri = OperatingTime.URI;
        context.getContentResolver().delete(uri, null, null);
        cv.clear();
        if (backup.equals("backup")) {
            cv.put("START_TIME", 1570000000020L);
        } else {
            cv.put("START_TIME", 1580000000010L);
        }
        uri = OperatingTime.URI;
        context.getContentResolver().insert(uri, cv);

        // Direction and distance records are cleared before the daily rows below are written.
        DistanceHistoryDb.deleteDirectionRecords(context);
        DistanceHistoryDb.deleteDistanceRecords(context);

        // The same type list is reused further down, where it is paired by index with the values
        // list.
        List<String> types = Arrays.asList("Distance", "Dir-n", "Dir-e", "Dir-s", "Dir-w");
        for (String type : types) {
            uri = MostFarVisit.URI_DAILY;
            cv.clear();
            cv.put("TYPE", type);
            // VALUE is stepCount * 100: 1000 for current and 2000 for backup.
            cv.put("VALUE", stepCount * 100);
            cv.put("TIMESTAMP", timestamp);
            cv.put("LATITUDE", latitude);
            cv.put("LONGITUDE", longitude);
            context.getContentResolver().insert(uri, cv);
        }
        // The total-distance table is cleared and then gets five "Distance" rows spaced 100000 ms
        // apart.
        uri = MostFarVisit.URI_TOTAL_DISTANCE;
        context.getContentResolver().delete(uri, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("TYPE", "Distance");
            cv.put("VALUE", stepCount * 100);
            cv.put("TIMESTAMP", timestamp + i * 100000);
            cv.put("LATITUDE", latitude);
            cv.put("LONGITUDE", longitude);
            uri = MostFarVisit.URI_TOTAL_DISTANCE;
            context.getContentResolver().insert(uri, cv);
        }
        // One prefecture visit row whose id and stay time both take stepCount (10 or 20), with
        // both visit times set to baseTime.
        uri = PrefVisit.URI;
        context.getContentResolver().delete(uri, null, null);
        cv.clear();
        cv.put("PREFID", stepCount);
        cv.put("VISITTIME", timestamp);
        cv.put("LASTVISITTIME", timestamp);
        cv.put("STAYTIME", stepCount);
        uri = PrefVisit.URI;
        context.getContentResolver().insert(uri, cv);

        // Clears scenario history, then restores five records per profile through the backup
        // record type, spaced 10 seconds apart from baseTime. Two ids occur in both profiles at
        // different offsets: emo_HomeEmo_6 sits at +10000 in backup and at +40000 in current.
        ScenarioHistory.clearHistory(context);
        if (backup.equals("backup")) {
            new ScenarioHistoryDBRecord(
                    "emo_HomeEmo_6", stepCount, timestamp + 10000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_HomeEmo_8", stepCount, timestamp + 20000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_AlleLiaNews_1", stepCount, timestamp + 30000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_AlleLiaNewsRequestHeadline_1", stepCount, timestamp + 40000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_AlleLiaNewsRequestHeadline3r_1", stepCount, timestamp + 50000L)
                    .restoreToDB(context);
        } else {
            new ScenarioHistoryDBRecord(
                    "emo_GreetingGooutEmo_338", stepCount, timestamp + 10000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_LightDetectionOnlyReaction_33", stepCount, timestamp + 20000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_LightDetectionOnlyReaction_30", stepCount, timestamp + 30000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_HomeEmo_6", stepCount, timestamp + 40000L)
                    .restoreToDB(context);
            new ScenarioHistoryDBRecord(
                    "emo_HomeEmo_8", stepCount, timestamp + 50000L)
                    .restoreToDB(context);
        }


        // Five charge-less history rows in which the value is stepCount and both timestamps share
        // the row's offset.
        context.getContentResolver().delete(ChargeLessTime.URI_HISTORY, null, null);
        for (int i = 0; i < 5; i++) {
            cv.clear();
            cv.put("VALUE", stepCount);
            cv.put("TIMESTAMP", timestamp + i * 100000);
            cv.put("LAST_UNPLUG_TIMESTAMP", timestamp + i * 100000);
            context.getContentResolver().insert(ChargeLessTime.URI_HISTORY, cv);
        }

        // The guide data is initialised first, then five manual to-do items are appended, titled
        // with label plus index.
        CareListRepository.initGuideData(context);

        for (int i = 0; i < 5; i++) {
            CareListRepository.insertTodoItem(
                    context, new CareListTodoItem(
                            backup + (i + 1), 1, "manual", -1L, -1L,
                            timestamp + i * 100000, -1L));
        }

        // values for "Distance", "Dir-n", "Dir-e", "Dir-s", "Dir-w"
        double distance = backup.equals("current") ? 20.0 : 10.0;
        // Each position lines up with types. Index 0 is the distance value, and indexes 1 to 4 are
        // coordinates stored under Dir-n, Dir-e, Dir-s and Dir-w. For current, "Distance" gets
        // 20.0 and "Dir-n" gets 35.727995.
        double lat = backup.equals("current") ? 35.727995 : 43.069625;
        double lng = backup.equals("current") ? 139.782174 : 141.355775;
        double lat2 = backup.equals("current") ? 26.221297 : 35.211572;
        double lng2 = backup.equals("current") ? 127.677986 : 137.259107;
        List<Double> values = Arrays.asList(distance, lat, lng, lat2, lng2);

        // Each value is wrapped as an "ENTIRE" record and written through its Restorable path.
        // Timestamps step by 100000 ms per type, and each write is caught on its own, so one
        // failure does not stop the others.
        for (int i = 0; i < types.size(); i++) {
            MostFarVisitData mostFarVisitData
                    = new MostFarVisitData(types.get(i), values.get(i), timestamp + i * 100000,
                    latitude, longitude);
            MostFarVisitDBRecord MostFarVisitDBRecord = new MostFarVisitDBRecord(
                    "ENTIRE", false, mostFarVisitData);
            try {
                ((Restorable) MostFarVisitDBRecord).restoreToDB(context);
            } catch (CharacterFormatException e) {

            }
        }

        // The entire-period charge-less table is cleared, then a single record holding stepCount
        // and baseTime is restored into it.
        context.getContentResolver().delete(ChargeLessTime.URI_ENTIRE_PERIOD, null, null);
        ChargeLessTimeData chargeLessTimeData = new ChargeLessTimeData(
                stepCount, timestamp, timestamp);
        ChargeLessTimeDBRecord chargeLessTimeDBRecord = new ChargeLessTimeDBRecord(
                "ENTIRE", false, chargeLessTimeData);
        try {
            ((Restorable) chargeLessTimeDBRecord).restoreToDB(context);
        } catch (CharacterFormatException e) {

        }

        // Builds the shared-data entries first and restores them afterwards in one loop. Each
        // entry carries stepCount as its long value and zero as its float value.
        List<SharedDataDBRecord> sharedDataList = new ArrayList<>();
        context.getContentResolver().delete(SharedData.URI, null, null);
        sharedDataList.add(new SharedDataDBRecord(
                "default_daily_area_judged", backup, new Long(stepCount), new Float(0)));
        // Adds three interest keys, with suffixes 1 to 3, whose text is the profile label.
        for (int i = 0; i < 3; i++) {
            sharedDataList.add(new SharedDataDBRecord(
                    "default_preference_interests" + (i + 1), backup,
                    new Long(stepCount), new Float(0)));
        }
        sharedDataList.add(new SharedDataDBRecord(
                "limit_jetrun_access_time", backup,
                new Long(stepCount), new Float(0)));

        // The finance and upload-time entries use fixed text that is the same for both profiles;
        // only their long value follows the profile.
        sharedDataList.add(new SharedDataDBRecord(
                "default_preference_finance_0",
                "日経平均株価,998407.O",
                new Long(stepCount), new Float(0)));

        sharedDataList.add(new SharedDataDBRecord(
                "default_preference_finance_0_enable",
                "",
                new Long(stepCount), new Float(0)));

        sharedDataList.add(new SharedDataDBRecord(
                "default_preference_finance_1",
                "アメリカ　ドル / 日本　円,USDJPY=X",
                new Long(stepCount), new Float(0)));

        sharedDataList.add(new SharedDataDBRecord(
                "default_preference_finance_1_enable",
                "",
                new Long(stepCount), new Float(0)));

        sharedDataList.add(new SharedDataDBRecord(
                "default_upload_time",
                "",
                new Long(stepCount), new Float(0)));

        sharedDataList.add(new SharedDataDBRecord(
                "default_second_last_upload_time",
                "",
                new Long(stepCount), new Float(0)));


        // Each record is restored inside its own try, so a CharacterFormatException on one entry
        // leaves the rest to run.
        for (SharedDataDBRecord sharedData : sharedDataList) {
            try {
                ((Restorable) sharedData).restoreToDB(context);
            } catch (CharacterFormatException e) {

            }
        }
    }

    /**
     * Set by show and read by onChoice to close the dialog after a choice has been handled.
     */
    private AlertDialog dialog;
    public void show(Context context) {
        // The rows come from the options list, so their on-screen order matches the positions that
        // onChoice expects.
        OptionAdapter adapter = new OptionAdapter(context, options);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        // Any row tap goes through onItemClick, which passes the position on to onChoice.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            onItemClick(context, parent, view, position, id);
        });
        // The positive button has no listener, so pressing it only closes the dialog without
        // generating anything.
        dialog = new AlertDialog.Builder(context)
                .setTitle("マージ用データ生成")
                .setView(listView)
                .setPositiveButton("キャンセル", null).create();
        dialog.show();
    }

    /**
     * Raw ArrayAdapter over the option labels. It only restyles the row views that the platform
     * layout produces.
     */
    private class OptionAdapter extends ArrayAdapter {

        public OptionAdapter(Context context, List objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because android.R.layout.simple_list_item_1 is a single TextView.
            TextView v = (TextView) super.getView(position, convertView, parent);
            // setTextSize(float) takes scaled sp units while setHeight takes pixels. Turning
            // single-line off lets long labels wrap within the 120-pixel row.
            v.setTextSize(18);
            v.setHeight(120);
            v.setMinimumHeight(120);
            v.setSingleLine(false);
            return v;
        }
    }
}
