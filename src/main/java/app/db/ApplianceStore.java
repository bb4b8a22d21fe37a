/*
 * Reads and writes appliance entries through a content provider that splits each entry into one
 * main row and several detail rows. The main row holds behavior, category, timestamps and the read
 * flag; each detail row holds one key/value pair and uses the entry's id as detail_id.
 * insertAppliance picks a free main_id based on the current time in milliseconds, stores each
 * known JSON field as a detail row, then inserts the main row. Loaders query main rows first,
 * fetch all their detail rows in one OR query, and pair them into ApplianceData, which the
 * kitchen-card and latest-entry lookups build on. The markRead variants set read_flg to 1.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.DateUtils;

import jp.co.welrirel.android.environment.db.contact.Appliance;
import jp.co.welrirel.android.environment.db.data.ApplianceData;
import jp.co.welrirel.android.environment.db.data.KitchenCardData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApplianceStore {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    public static final long oneHourMillis = TimeUnit.HOURS.toMillis(1);
    /**
     * Categories that loadMainRows handles apart when no category is given: rows in these stay
     * listed after being read, while rows in other categories are listed only while unread.
     */
    public static final String[] kitchenCategories = {"kitchen"};

    /**
     * Returns the image_url detail value of the entry with the highest main_id. Returns null when
     * no cursor comes back, the table is empty, or that entry has no image_url key.
     */
    public static String getLatestImageUrl(Context context) {
        String result = null;
        ContentResolver cr = context.getContentResolver();

        String[] cols = {"detail_id, appliance_key, appliance_value"};
        // The subquery picks the newest main row, since insertAppliance assigns main_id from the
        // current time.
        String where = "detail_id=(SELECT MAX(main_id) FROM appliance_main)";
        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_DETAIL, cols, where, null, null);
        if (cursor == null) {
            return null;
        }

        boolean hasFound = false;
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(cursor.getColumnIndex("appliance_key"));
                if ("image_url".equals(key)) {
                    result = cursor.getString(cursor.getColumnIndex("appliance_value"));
                    hasFound = true;
                }
            } while (!hasFound && cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Flags every unread main row with this behavior and category as read; the read_flg=0
     * condition keeps rows that are already read out of the update.
     */
    public static void markRead(Context context, String behavior, String category) {
        String where = "behavior=? AND category=? AND read_flg=?";
        String[] regs = {behavior, category, "0"};
        ContentValues values = new ContentValues();
        values.put("read_flg", 1);
        context.getContentResolver().update(Appliance.URI_APPLIANCE_MAIN, values, where, regs);
    }

    /**
     * URL-decodes a value as UTF-8, turning %xx escapes and plus signs into characters; returns
     * null only if the platform lacks UTF-8.
     */
    private static String decodeUtf8(String encoded) {
        try {
            encoded = URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            encoded = null;
            e1.printStackTrace();
        }
        return encoded;
    }

    /**
     * Empties both tables: all main rows first, then every detail row.
     */
    public static void deleteAll(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(Appliance.URI_APPLIANCE_MAIN, null, null);
        cr.delete(Appliance.URI_APPLIANCE_DETAIL, null, null);
    }

    /**
     * Removes only the main row; detail rows with this id as detail_id stay, but loaders never
     * reach them because they start from main rows.
     */
    public static void deleteById(Context context, long mainId) {
        ContentResolver cr = context.getContentResolver();
        String where = "main_id=?";
        String[] values = {String.valueOf(mainId)};
        cr.delete(Appliance.URI_APPLIANCE_MAIN, where, values);
    }

    /**
     * Loads entries by behavior with no fixed category, which selects the valid_start and read
     * filtering branch of loadMainRows.
     */
    private static ArrayList loadByBehavior(Context context, String behavior, int limit) {
        return loadAppliances(context, behavior, null, limit);
    }

    /**
     * Pairs main rows with their detail maps. Returns null when no main row matches or the detail
     * query gives no cursor. Otherwise returns a list in main-row order (unread first, then
     * newest), which is empty if no matching main row has detail rows. A count of -1 means no
     * limit.
     */
    private static ArrayList loadAppliances(Context context, String behavior, String cat, int count) {
        ArrayList result = new ArrayList();
        ArrayList rows = loadMainRows(context, behavior, cat, count);
        if (rows.isEmpty()) {
            return null;
        }

        int n = rows.size();
        ContentResolver cr = context.getContentResolver();

        // Builds one clause for all ids; for example, main ids 1700 and 1650 give "detail_id =
        // 1700 OR detail_id = 1650". The ids are numbers, so they are appended without binding.
        StringBuilder sb = new StringBuilder();
        sb.append("detail_id");
        sb.append(" = ");
        sb.append(((ApplianceRow) rows.get(0)).mainId);
        for (int i = 1; i < n; i++) {
            sb.append(" OR ");
            sb.append("detail_id");
            sb.append(" = ");
            ApplianceRow row = (ApplianceRow) rows.get(i);
            sb.append(row.mainId);
        }
        String where = sb.toString();
        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_DETAIL, null, where, null, null);
        if (cursor == null) {
            return null;
        }

        // Groups detail rows by detail_id into one key-to-value map per entry; if a key repeats
        // within an entry, the last row read wins.
        LongSparseArray details = new LongSparseArray();
        while (cursor.moveToNext()) {
            long detailId = cursor.getLong(cursor.getColumnIndex("detail_id"));

            if (details.get(detailId) == null) {
                details.put(detailId, new HashMap<String, String>());
            }

            ((HashMap) details.get(detailId)).put(
                    cursor.getString(cursor.getColumnIndex("appliance_key")),
                    cursor.getString(cursor.getColumnIndex("appliance_value"))
            );
        }
        cursor.close();

        for (ApplianceRow row : (ArrayList<ApplianceRow>) rows) {
            long id = row.mainId;
            String category = row.category;
            long createdAt = row.createdAt;
            long expire = row.expire;
            int readFlag = row.readFlag;

            HashMap detail = (HashMap) details.get(id);
            // Entries with no detail rows are dropped from the result.
            if (detail == null) {
                continue;
            }
            // The behavior passed in is stored on the result, not the row's own behavior column.
            result.add(
                    new ApplianceData(
                            id,
                            behavior,
                            category,
                            createdAt,
                            expire,
                            readFlag,
                            detail)
            );

        }
        return result;
    }

    /**
     * The behavior argument is compared with appliance_value in the detail table, not with the
     * main table's behavior column. Returns null when no row matches, the entry lacks
     * applianceKey, or either query gives no cursor.
     */
    public static String findDetailValue(Context context, String behavior, String applianceKey) {
        // 値が一致する最新の detail_id を取得し、そのIDの指定キーの値を返す
        ContentResolver cr = context.getContentResolver();
        // The limit is appended to the sort-order argument, so it relies on the provider passing
        // that text straight into the ORDER BY clause.
        String limitClause = " LIMIT " + String.valueOf(1);
        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_DETAIL, null, "appliance_value=?", new String[]{behavior}, "detail_id DESC" + limitClause);
        if (cursor == null) {
            return null;
        }

        if (cursor.moveToFirst()) {
            long detailId = cursor.getLong(cursor.getColumnIndex("detail_id"));
            // The first cursor is closed before the variable is reused for the second query.
            cursor.close();

            String where = "detail_id=? AND appliance_key=?";
            cursor = cr.query(Appliance.URI_APPLIANCE_DETAIL, null, where, new String[]{String.valueOf(detailId), applianceKey}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("appliance_value"));
                cursor.close();
                return value;
            } else {

                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Builds KitchenCardData from up to limit card entries in the kitchen category, unread first
     * and then newest. It reads the menu, cooking_time, intent_url and image_url detail keys,
     * passing null for any missing key. Returns null whenever loadAppliances does.
     */
    public static ArrayList loadKitchenCards(Context context, int limit) {
        ArrayList result = new ArrayList();
        ArrayList appliances = loadAppliances(context, "card", "kitchen", limit);

        if (appliances == null) {
            return null;
        }

        int n = appliances.size();
        for (int i = 0; i < n; i++) {
            HashMap data = ((ApplianceData) appliances.get(i)).getDetailData();

            KitchenCardData card = new KitchenCardData(context, ((ApplianceData) appliances.get(i)).getId(), ((ApplianceData) appliances.get(i)).getCategory(), ((ApplianceData) appliances.get(i)).getCreatedAt(), ((ApplianceData) appliances.get(i)).getExpire(), (String) data.get("menu"), (String) data.get("cooking_time"), (String) data.get("intent_url"), (String) data.get("image_url"));

            result.add(card);
        }
        return result;
    }

    /**
     * Queries main rows for a behavior, sorted unread first and then by descending main_id, and
     * copies each into an ApplianceRow. A limit of -1 leaves out the LIMIT clause. Returns an
     * empty list, not null, when no cursor comes back.
     */
    private static ArrayList loadMainRows(Context context, String behavior, String category, int limit) {
        ArrayList rows = new ArrayList();

        ContentResolver cr = context.getContentResolver();
        String limitClause = (limit == -1) ? "" : (" LIMIT " + String.valueOf(limit));

        String where;
        String[] values;

        // Without a category, rows must also have reached valid_start: kitchen rows are returned
        // whether read or not, other categories only while unread. With a category, neither
        // valid_start nor read_flg filters the rows.
        if (category == null) {
            // With kitchenCategories = {"kitchen"} this yields ' IN("kitchen")', which serves both
            // the IN test and the NOT IN test.
            StringBuilder sb = new StringBuilder();
            sb.append(" IN(");
            sb.append("\"");
            sb.append(kitchenCategories[0]);
            sb.append("\"");
            for (int i = 1; i < kitchenCategories.length; i++) {
                sb.append(", ");
                sb.append("\"");
                sb.append(kitchenCategories[i]);
                sb.append("\"");
            }
            sb.append(")");
            String categoryList = sb.toString();

            String whereNotInKitchenCategories = "category NOT" + categoryList;
            String whereInKitchenCategories = "category" + categoryList;

            // The current time in milliseconds, compared with valid_start, which insertAppliance
            // stores in the same unit.
            String now = String.valueOf(System.currentTimeMillis());
            where = "(behavior=? AND " + whereInKitchenCategories + " AND valid_start<=?) OR (behavior=? AND " + whereNotInKitchenCategories + " AND read_flg=? AND valid_start<=?)";
            values = new String[]{behavior, now, behavior, String.valueOf(0), now};
        } else {
            where = "behavior=? AND category=?";
            values = new String[]{behavior, category};
        }
        String orderBy = "read_flg ASC, main_id DESC" + limitClause;
        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_MAIN, null, where, values, orderBy);

        if (cursor == null) {
            return rows;
        }

        while (cursor.moveToNext()) {
            ApplianceRow row = new ApplianceRow();
            row.mainId = cursor.getLong(cursor.getColumnIndex("main_id"));
            row.behavior = cursor.getString(cursor.getColumnIndex("behavior"));
            row.category = cursor.getString(cursor.getColumnIndex("category"));
            row.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
            row.expire = cursor.getLong(cursor.getColumnIndex("expire"));
            row.readFlag = cursor.getInt(cursor.getColumnIndex("read_flg"));
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * Only one main row is fetched, so this returns the top speak entry (unread first, then
     * newest), or null if there is none or it has no detail rows.
     */
    public static ApplianceData getLatestSpeak(Context context) {
        ArrayList applianceDatas = loadByBehavior(context, "speak", 1);
        if (applianceDatas != null && !applianceDatas.isEmpty()) {
            return (ApplianceData) applianceDatas.get(0);
        }
        return null;
    }

    /**
     * Returns the top kitchen card (unread first, then newest) only when it was created on today's
     * calendar date in the default time zone; otherwise returns null.
     */
    public static ApplianceData getTodayKitchenCard(Context context) {
        ArrayList applianceDatas = loadAppliances(context, "card", "kitchen", 1);
        ApplianceData data = null;
        if (applianceDatas == null) {
            return null;
        }

        if (applianceDatas.size() == 1) {
            data = (ApplianceData) applianceDatas.get(0);
        }
        if (data != null) {
            Calendar nowCal = Calendar.getInstance();
            int nowYear = nowCal.get(Calendar.YEAR);
            int nowDayOfYear = nowCal.get(Calendar.DAY_OF_YEAR);
            Calendar entryCal = Calendar.getInstance();
            // The id is read as a millisecond timestamp, matching how insertAppliance assigns
            // main_id from System.currentTimeMillis.
            entryCal.setTimeInMillis(data.getId());
            int entryYear = entryCal.get(Calendar.YEAR);
            int entryDayOfYear = entryCal.get(Calendar.DAY_OF_YEAR);
            // Both year and day of year must match, so the same day number in another year does
            // not count.
            if (nowYear == entryYear && nowDayOfYear == entryDayOfYear) {
                return data;
            }
        }

        return null;
    }

    /**
     * Stores an entry without setting read_flg, so the table's default applies.
     */
    public static void saveAppliance(Context context, String behavior, String category, long createdAt, long expire, JSONObject json) {
        insertAppliance(context, behavior, category, createdAt, expire, json, false);
    }

    /**
     * Writes the detail rows first, then the main row, all sharing one id. Fields are taken only
     * for names in Appliance.parameterList that the JSON contains, and the type field, when
     * present, also steers valid_start and expire. When inforead is true, the new entry is marked
     * read at once.
     */
    public static void insertAppliance(Context context, String behavior, String category, long createdAt, long expire, JSONObject json, boolean inforead) {
        // The id starts at the current time in milliseconds and is raised by one until no main row
        // uses it; for example, if 1000 and 1001 are taken it becomes 1002.
        long timeId = System.currentTimeMillis();
        while (mainIdExists(context, timeId)) {
            timeId++;
        }

        String type = null;
        try {
            for (String s : Appliance.parameterList) {
                if (json.has(s)) {
                    if ("type".equals(s)) {
                        type = json.getString(s);
                    }
                    // Each value passes through DateUtils.normalizeTime and then URL decoding
                    // before it is stored.
                    insertDetail(context, timeId, s, decodeUtf8(DateUtils.normalizeTime(json.getString(s))));
                }
            }
        } catch (JSONException e) {
            // A JSON error stops storing the remaining fields, but the main row is still inserted
            // below.
            e.printStackTrace();
        }
        long validStart;

        // suggest_menu entries become visible from 11:00:00 today in the default time zone, even
        // when inserted later; all other entries are visible from their insertion time.
        if ("suggest_menu".equals(type)) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 11);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            validStart = cal.getTimeInMillis();
        } else {
            validStart = timeId;
        }
        long expireTime = computeExpire(type, createdAt, expire);

        // カテゴリ：キッチンの既存分は既読にしておく
        if ("kitchen".equals(category)) {
            // This runs before the insert, so only the new entry stays unread and limit-1 loads
            // sorted unread first pick it.
            markRead(context, behavior, "kitchen");
        }

        ContentValues values = new ContentValues();
        values.put("main_id", timeId);
        values.put("behavior", behavior);
        values.put("category", category);
        values.put("created_at", createdAt);
        values.put("valid_start", validStart);
        values.put("expire", expireTime);
        // Without inforead no read_flg is put, so the provider's default applies.
        if (inforead) {
            values.put("read_flg", 1);
        }
        context.getContentResolver().insert(Appliance.URI_APPLIANCE_MAIN, values);
    }

    /**
     * Skips values equal to the text "null", which org.json's getString returns for a JSON null.
     */
    private static void insertDetail(Context context, long detailId, String key, String value) {
        if ("null".equals(value)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("detail_id", detailId);
        values.put("appliance_key", key);
        values.put("appliance_value", value);
        context.getContentResolver().insert(Appliance.URI_APPLIANCE_DETAIL, values);
    }

    private static boolean mainIdExists(Context context, long mainId) {
        ContentResolver cr = context.getContentResolver();
        boolean exists = true;
        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_MAIN, null, "main_id=?", new String[]{String.valueOf(mainId)}, null);
        // A missing cursor counts as a free id, which ends the loop in insertAppliance.
        if (cursor == null) {
            return false;
        }

        if (cursor.getCount() == 0) {

            exists = false;
        }

        cursor.close();

        return exists;
    }

    /**
     * Returns the expiry in milliseconds: fixed offsets from createdAt for some types, the next
     * 02:00 for suggest_menu_for_reason, and the given expire for any other type or a null type.
     */
    private static long computeExpire(String type, long createdAt, long expire) {
        long result = expire;
        if (type != null) {
            switch (type) {
                case "suggest_aircleaner_out":
                case "suggest_aircon_on_before_backhome":
                case "suggest_aircon_off": {
                    // One minute after createdAt; for example, createdAt 1,000,000 gives
                    // 1,060,000.
                    result = createdAt + TimeUnit.MINUTES.toMillis(1L);
                    break;
                }

                case "notification_aircon": {
                    // One hour after createdAt, that is createdAt plus 3,600,000.
                    result = createdAt + TimeUnit.HOURS.toMillis(1L);
                    break;
                }

                case "suggest_menu_for_reason": {
                    /* 次の２時まで有効にする */
                    Calendar end = Calendar.getInstance();
                    int hourOfDay = end.get(Calendar.HOUR_OF_DAY);
                    // Measured from now, not from createdAt: at 01:30 the end is 02:00 today, and
                    // at 14:00 it is 02:00 tomorrow.
                    if (hourOfDay >= 2) {
                        end.add(Calendar.DATE, 1);
                    }
                    end.set(Calendar.HOUR_OF_DAY, 2);
                    end.set(Calendar.MINUTE, 0);
                    end.set(Calendar.SECOND, 0);
                    result = end.getTimeInMillis();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sets read_flg to 1 on the main row with this id; nothing changes if the id is unknown.
     */
    public static void markReadById(Context context, long mainId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("read_flg", 1);
        cr.update(Appliance.URI_APPLIANCE_MAIN, values, "main_id=?", new String[]{String.valueOf(mainId)});
    }

    /**
     * Marks as read every main row whose detail rows hold any of the given values in
     * appliance_value; each element is turned into text with String.valueOf. An empty list returns
     * before any query is made.
     */
    public static void markReadByValues(Context context, List values) {
        if (values.isEmpty()) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        StringBuilder sb = new StringBuilder();
        // Binds one argument per value; for example, two values give "appliance_value = ? OR
        // appliance_value = ?".
        String[] args = new String[values.size()];
        sb.append("appliance_value");
        sb.append(" = ?");
        args[0] = String.valueOf(values.get(0));
        for (int i = 1; i < values.size(); i++) {
            sb.append(" OR ");
            sb.append("appliance_value");
            sb.append(" = ?");
            args[i] = String.valueOf(values.get(i));
        }
        String where = sb.toString();

        Cursor cursor = cr.query(Appliance.URI_APPLIANCE_DETAIL, null, where, args, null);
        if (cursor == null) {
            return;
        }

        while (cursor.moveToNext()) {
            // An entry that matches several values is updated once per matching detail row, with
            // the same result each time.
            markReadById(context, cursor.getLong(cursor.getColumnIndex("detail_id")));
        }

        cursor.close();
    }

    /**
     * In-memory copy of one main row, filled by loadMainRows.
     */
    private static class ApplianceRow {
        String behavior;
        String category;
        int readFlag;
        long mainId;
        long expire;
        long createdAt;

        private ApplianceRow() {
        }
    }
}
