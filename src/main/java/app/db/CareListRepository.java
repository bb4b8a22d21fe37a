/*
 * Reads and writes to-do items and suggestion items through the content resolver at the two
 * CareList URIs, and copies pending to-dos into the device calendar as events. Each query method
 * builds a selection with ? placeholders, walks the cursor row by row and maps each row into a
 * CareListSuggestItem or CareListTodoItem. When the resolver returns no cursor, these methods
 * return an empty list. Rows whose type ends in "guide" are treated apart: most to-do listings
 * exclude them, initGuideData wipes both tables and seeds one guide row in each, and
 * deleteGuideItems later removes other pending guide rows. Status 1 is the value every pending
 * to-do filter here uses.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.CareList;
import jp.co.welrirel.android.environment.db.data.CareListSuggestItem;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

/**
 * 自動登録 データアクセス
 */
public abstract class CareListRepository {
    /**
     * 前振り一覧の取得
     *
     * @param context コンテキスト
     * @param type 取得したい前振り時点の文字列
     * @return 条件に合う前振り
     */
    public static List getSuggestItems(Context context, String type) {
        // The list is raw-typed, so callers cast each element to CareListSuggestItem themselves.
        List suggestItems = new ArrayList();

        // A null type leaves both selection and arguments null, so the query returns every
        // suggestion row; otherwise only rows whose type equals the argument exactly are returned.
        String selection = null;
        String[] selectionArgs = null;
        if (type != null) {
            selection = "type=?";
            selectionArgs = new String[] {type};
        }

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_SUGGEST,
                null,
                selection,
                selectionArgs,
                null,
                null);
        // A null cursor yields the empty list rather than an exception, so callers never receive
        // null.
        if (cursor == null) {
            return suggestItems;
        }

        // Columns are looked up by name on each row, so the provider's column order does not
        // matter.
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String title =
                    cursor.getString(cursor.getColumnIndex("title"));
            String subTitle =
                    cursor.getString(cursor.getColumnIndex("subtitle"));
            long termStart =
                    cursor.getLong(cursor.getColumnIndex("term_start"));
            long termEnd =
                    cursor.getLong(cursor.getColumnIndex("term_end"));
            int status =
                    cursor.getInt(cursor.getColumnIndex("status"));
            // The stored type column becomes the item's suggest-time value.
            String suggestTime =
                    cursor.getString(cursor.getColumnIndex("type"));
            long limitTimestamp =
                    cursor.getLong(cursor.getColumnIndex("limit_timestamp"));
            // The constructor takes suggestTime before status, which is the reverse of the order
            // the columns were read above.
            CareListSuggestItem suggestItem = new CareListSuggestItem(id, title, subTitle,
                    termStart, termEnd, suggestTime, status, limitTimestamp);
            suggestItems.add(suggestItem);
        }
        cursor.close();

        return suggestItems;
    }

    /**
     * 現在のTo Do件数の取得
     *
     * @param context コンテキスト
     * @return TO DOの件数
     */
    public static int getTodoCount(Context context) {
        // Only _id is projected, because only the number of rows is used.
        String[] columns = {"_id"};

        // Status 1 marks pending items, and NOT LIKE '%guide' drops any type ending in "guide", so
        // the row seeded by initGuideData is not counted.
        String selection = "status=1 AND type NOT LIKE ?";

        String[] selectionArgs = {"%guide"};

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                columns,
                selection,
                selectionArgs,
                null,
                null);
        // The result is the cursor's row count, so every matching row must be fetched to count it.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * To Do一覧の取得
     *
     * @param context コンテキスト
     * @return To Do一覧
     */
    public static List getTodoItems(Context context) {
        List todoItems = new ArrayList();

        // This is the same filter as getTodoCount, so the list size equals that count when both
        // run against the same data.
        String selection = "status=1 AND type NOT LIKE ?";
        String[] selectionArgs = {"%guide"};

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                null,
                selection,
                selectionArgs,
                null,
                null);
        if (cursor == null) {
            return todoItems;
        }

        while (cursor.moveToNext()) {
            String title =
                    cursor.getString(cursor.getColumnIndex("title"));
            int status =
                    cursor.getInt(cursor.getColumnIndex("status"));
            String type =
                    cursor.getString(cursor.getColumnIndex("type"));
            long finishTimestamp =
                    cursor.getLong(cursor.getColumnIndex("finish_timestamp"));
            long limitTimestamp =
                    cursor.getLong(cursor.getColumnIndex("limit_timestamp"));
            long addedTimestamp =
                    cursor.getLong(cursor.getColumnIndex("added_timestamp"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            // The id is passed last, after the three timestamps, matching the constructor's
            // parameter order.
            CareListTodoItem todoItem = new CareListTodoItem(
                    title, status, type, finishTimestamp, limitTimestamp, addedTimestamp, id);
            todoItems.add(todoItem);
        }
        cursor.close();

        return todoItems;
    }

    /**
     * 条件に合うTo Do一覧の取得
     *
     * @param context コンテキスト
     * @param title 取得したいTo Doのタイトル 指定しない場合はnull
     * @param id 取得したいTo DoのID 指定しない場合はnull
     * @param status 取得したいTo Doの状態 指定しない場合はnull
     * @param type 取得したいTo Doの時点に対応する文字列 nullのときはガイド以外のタイプ
     * @return To Do一覧
     */
    public static List findTodoItems(Context context, String title, Long id, Integer status, String type) {
        List todoItems = new ArrayList();

        // The type condition is always added first, so every later condition can be prefixed with
        // AND without checking for an empty clause.
        String selection = "";
        ArrayList<String> selectionArgs = new ArrayList<String>();

        if (type != null) {
            selection += "type=?";
            selectionArgs.add(type);
        } else {
            // With no type given, guide-type rows are excluded, as in getTodoItems.
            selection += "type NOT LIKE ?";
            selectionArgs.add("%guide");
        }

        // Example: title null, id 5, status 1 and type null give "type NOT LIKE ? AND _id=? AND
        // status=?" with the arguments "%guide", "5" and "1".
        if (id != null) {
            selection += " AND ";
            selection += "_id=?";
            selectionArgs.add(String.valueOf(id));
        }

        if (title != null) {
            selection += " AND ";
            selection += "title=?";
            selectionArgs.add(title);
        }

        if (status != null) {
            selection += " AND ";
            selection += "status=?";
            // Numbers are bound as strings, because ContentResolver selection arguments are a
            // String array.
            selectionArgs.add(String.valueOf(status));
        }

        // Placeholders and arguments are appended in the same order, which keeps each ? paired
        // with its value.
        String[] selectionArgs2 = selectionArgs.toArray(new String[0]);

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                null,
                selection,
                selectionArgs2,
                null,
                null);
        if (cursor == null) {
            return todoItems;
        }

        while (cursor.moveToNext()) {
            String itemTitle =
                    cursor.getString(cursor.getColumnIndex("title"));
            String itemType =
                    cursor.getString(cursor.getColumnIndex("type"));
            int itemStatus =
                    cursor.getInt(cursor.getColumnIndex("status"));
            long finishTimestamp =
                    cursor.getLong(cursor.getColumnIndex("finish_timestamp"));
            long limitTimestamp =
                    cursor.getLong(cursor.getColumnIndex("limit_timestamp"));
            long addedTimestamp =
                    cursor.getLong(cursor.getColumnIndex("added_timestamp"));
            long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

            CareListTodoItem todoItem = new CareListTodoItem(
                    itemTitle, itemStatus, itemType, finishTimestamp, limitTimestamp, addedTimestamp, itemId);
            todoItems.add(todoItem);
        }
        cursor.close();

        return todoItems;
    }

    /**
     * 登録日時が指定期間内のTodo取得
     *
     * @param context コンテキスト
     * @param dateFrom 取得開始時刻
     * @param dateTo 取得終了時刻(取得しない)
     * @return 指定期間内に登録されたTodoリスト
     */
    public static List getTodoItemsAddedBetween(Context context, long dateFrom, long dateTo) {
        List todoItems = new ArrayList();

        // The range is half-open, so a row added exactly at dateTo is excluded. Consecutive ranges
        // such as one day and then the next never return the same row twice. Unlike getTodoItems,
        // this query does not filter out guide-type rows.
        String selection = "added_timestamp>=? AND added_timestamp<?";

        String[] selectionArgs = {String.valueOf(dateFrom), String.valueOf(dateTo)};

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                null,
                selection,
                selectionArgs,
                null,
                null);
        if (cursor == null) {
            return todoItems;
        }

        while (cursor.moveToNext()) {
            String title =
                    cursor.getString(cursor.getColumnIndex("title"));
            int status =
                    cursor.getInt(cursor.getColumnIndex("status"));
            String type =
                    cursor.getString(cursor.getColumnIndex("type"));
            long finishTimestamp =
                    cursor.getLong(cursor.getColumnIndex("finish_timestamp"));
            long limitTimestamp =
                    cursor.getLong(cursor.getColumnIndex("limit_timestamp"));
            long addedTimestamp =
                    cursor.getLong(cursor.getColumnIndex("added_timestamp"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            CareListTodoItem todoItem = new CareListTodoItem(
                    title, status, type, finishTimestamp, limitTimestamp, addedTimestamp, id);
            todoItems.add(todoItem);
        }
        cursor.close();

        return todoItems;
    }

    /**
     * 未完了のTo Do項目一覧の取得
     *
     * @param context コンテキスト
     * @return 作業中のTo Do項目一覧
     */
    public static List getActiveTodoItems(Context context) {
        List todoItems = new ArrayList();

        // This query filters on status 1 only, with no type condition, so pending guide rows are
        // included here.
        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                null,
                "status=1",
                null,
                null,
                null);
        if (cursor == null) {
            return todoItems;
        }

        while (cursor.moveToNext()) {
            String title =
                    cursor.getString(cursor.getColumnIndex("title"));
            int status =
                    cursor.getInt(cursor.getColumnIndex("status"));
            String type =
                    cursor.getString(cursor.getColumnIndex("type"));
            long finishTimestamp =
                    cursor.getLong(cursor.getColumnIndex("finish_timestamp"));
            long limitTimestamp =
                    cursor.getLong(cursor.getColumnIndex("limit_timestamp"));
            long addedTimestamp =
                    cursor.getLong(cursor.getColumnIndex("added_timestamp"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            CareListTodoItem todoItem = new CareListTodoItem(
                    title, status, type, finishTimestamp, limitTimestamp, addedTimestamp, id);
            todoItems.add(todoItem);
        }
        cursor.close();

        return todoItems;
    }

    /**
     * 自動登録ガイドデータの初期化
     *
     * @param context コンテキスト
     */
    public static void initGuideData(Context context) {
        // To Doデータが入っていたら、削除する
        context.getContentResolver().delete(
                CareList.URI_CARELIST_TODO,
                null,
                null);

        // 前振りデータが入っていたら、削除する
        context.getContentResolver().delete(
                CareList.URI_CARELIST_SUGGEST,
                null,
                null);

        // To Doにガイドモード用データを登録
        CareListTodoItem guideData = new CareListTodoItem(
                "\u5de6\u306e\u30dc\u30c3\u30af\u30b9\u306b\u30c1\u30a7\u30c3\u30af\u3092\u5165\u308c\u3066\u5b8c\u4e86",
                1, "guide");
        // insertTodoItem replaces a non-positive added time with the current time and writes the
        // new row id back into guideData.
        insertTodoItem(context, guideData);

        // 前振りにガイドモード用データを登録
        ContentValues values = new ContentValues();
        // The suggestion row is written directly with ContentValues, so columns not put here, such
        // as limit_timestamp, are left to the provider.
        values.put("title", "\u5de6\u306e\u30d4\u30f3\u3067To Do\u306b\u8ffd\u52a0\u3067\u304d\u307e\u3059");
        values.put("status", 1);

        long currentTimeMillis = System.currentTimeMillis();
        values.put("term_start", currentTimeMillis);
        // The guide suggestion's term runs seven days from now, so the end is the start plus
        // 604,800,000 ms.
        values.put("term_end", currentTimeMillis + TimeUnit.DAYS.toMillis(7L));

        values.put("type", "guide");
        context.getContentResolver().insert(CareList.URI_CARELIST_SUGGEST, values);
    }

    /**
     * To Do項目のDB保存
     *
     * @param context コンテキスト
     * @param todoItem To Do項目
     * @return 新規To Do ID
     */
    public static long insertTodoItem(Context context, CareListTodoItem todoItem) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("title", todoItem.getTitle());
        values.put("status", todoItem.getStatus());
        values.put("type", todoItem.getType());
        values.put("finish_timestamp", todoItem.getFinishTimestamp());
        values.put("limit_timestamp", todoItem.getLimitTimestamp());
        // A non-positive added time is treated as unset and replaced by now, so callers may pass
        // items built without one.
        long addedTimestamp = todoItem.getAddedTimestamp();
        if (addedTimestamp <= 0) {
            addedTimestamp = System.currentTimeMillis();
        }
        values.put("added_timestamp", addedTimestamp);

        // The provider returns the new row's URI, whose last path segment is the row id parsed
        // below.
        Uri uri = resolver.insert(CareList.URI_CARELIST_TODO, values);

        // 追加分のIDを取得
        long id = Integer.parseInt(uri.getLastPathSegment());
        // The id is written back into the caller's object, so the same instance can be passed to
        // updateTodoItem or used for deleteTodoItem afterwards.
        todoItem.setId(id);

        return id;
    }

    /**
     * Builds the values for one all-day calendar event. The event falls on the to-do's limit date,
     * or on today when the limit is -1, starts at 09:00 in the device's default timezone, lasts 24
     * hours, and has a fixed suffix appended to its title. Only -1 means "no limit" here; any
     * other value, including 0, is used as a date.
     */
    private static ContentValues buildCalendarEventValues(CareListTodoItem todoItem, int careModeCalId) {
        ContentValues values = new ContentValues();

        // (期限未設定の場合現在の日時を設定する)
        Calendar cal = Calendar.getInstance();
        if (todoItem.getLimitTimestamp() == -1) {
            cal.setTimeInMillis(System.currentTimeMillis());
        } else {
            cal.setTimeInMillis(todoItem.getLimitTimestamp());
        }
        // The time-of-day fields are overwritten after the date is chosen, so a limit of 15:42:10
        // on some day becomes 09:00:00.000 that same day.
        cal.set(Calendar.HOUR_OF_DAY, 9);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String title = todoItem.getTitle();
        long beginTime = cal.getTimeInMillis();
        // The end is exactly one day of milliseconds after the start.
        long endTime = beginTime + TimeUnit.DAYS.toMillis(1L);

        values.put(CalendarContract.Events.CALENDAR_ID, careModeCalId);
        String format = title + "[エモパー]";
        values.put(CalendarContract.Events.TITLE, format);
        values.put(CalendarContract.Events.DTSTART, beginTime);
        // Both timezones are set to UTC together with ALL_DAY 1, while the begin time was computed
        // in the device's default timezone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.EVENT_END_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.ALL_DAY, 1);
        return values;
    }

    /**
     * To Doリストをカレンダーに追加
     *
     * @param context コンテキスト
     * @param careModeCalId カレンダーを識別するID
     */
    public static void addTodoItemsToCalendar(Context context, int careModeCalId) {
        // 未完了のToDoリストの取得
        List todos = findTodoItems(context, null, null, 1, null);

        // カレンダーへのデータ登録
        Iterator it = todos.iterator();
        // The list comes from findTodoItems with status 1 and no type, so guide rows are skipped.
        // Each call inserts one new event per pending to-do, with no lookup of events added by
        // earlier calls.
        while (it.hasNext()) {
            CareListTodoItem todoItem = (CareListTodoItem) it.next();

            ContentValues values = buildCalendarEventValues(todoItem, careModeCalId);
            context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        }
    }

    /**
     * 前振りの削除
     *
     * @param context コンテキスト
     * @param id 削除する前振りのID
     * @return 削除件数
     */
    public static int deleteSuggestItem(Context context, long id) {
        // Returns the provider's deleted-row count, which is 0 when no suggestion has this id.
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(id)};

        return context.getContentResolver().delete(
                CareList.URI_CARELIST_SUGGEST,
                selection,
                selectionArgs);
    }

    /**
     * To Do項目の削除
     *
     * @param context コンテキスト
     * @param id To Do ID
     * @return 削除件数
     */
    public static int deleteTodoItem(Context context, long id) {
        // The id is bound as a string argument; the return value is 0 when no to-do matches.
        String[] selectionArgs = {Long.toString(id)};

        return context.getContentResolver().delete(
                CareList.URI_CARELIST_TODO,
                "_id=?",
                selectionArgs);
    }

    /**
     * 指定した状態のTo Doをすべて削除する
     *
     * @param context コンテキスト
     * @param status 削除対象to doの状態
     * @return 削除件数
     */
    public static int deleteTodoItemsByStatus(Context context, int status) {
        // Removes every row with this status whatever its type, guide rows included.
        String selection = "status=?";
        String[] selectionArgs = {Integer.toString(status)};

        return context.getContentResolver().delete(
                CareList.URI_CARELIST_TODO,
                selection,
                selectionArgs);
    }

    /**
     * 自動登録ガイドのデータ削除
     *
     * @param context コンテキスト
     */
    public static void deleteGuideItems(Context context) {
        // Only pending guide rows are read. Each one whose title differs from the title that
        // initGuideData seeds is deleted by id, so the seeded row survives.
        String selection = "status=1 AND type=?";
        String[] selectionArgs = {"guide"};

        Cursor cursor = context.getContentResolver().query(
                CareList.URI_CARELIST_TODO,
                null,
                selection,
                selectionArgs,
                null,
                null);
        if (cursor == null) {
            return;
        }

        while (cursor.moveToNext()) {
            String title =
                    cursor.getString(cursor.getColumnIndex("title"));

            if (!"\u5de6\u306e\u30dc\u30c3\u30af\u30b9\u306b\u30c1\u30a7\u30c3\u30af\u3092\u5165\u308c\u3066\u5b8c\u4e86"
                    .equals(title)) {
                // 自動登録ガイド用のデータは削除しない
                long todoId = cursor.getLong(cursor.getColumnIndex("_id"));
                // This makes one delete call per matching row, issued while the query cursor is
                // still open; the deleted counts are not collected.
                deleteTodoItem(context, todoId);
            }
        }
        cursor.close();
    }

    /**
     * To Do項目の更新
     *
     * @param context コンテキスト
     * @param todoItem To Do項目
     * @return 更新件数
     */
    public static int updateTodoItem(Context context, CareListTodoItem todoItem) {
        // Only title and limit_timestamp are written, so status, type and the other timestamps
        // keep their stored values. The update matches on the item's id, so the item must carry
        // one, for example set by insertTodoItem or read by a query method.
        ContentValues values = new ContentValues();
        values.put("title", todoItem.getTitle());
        values.put("limit_timestamp", todoItem.getLimitTimestamp());

        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(todoItem.getId())};

        return context.getContentResolver().update(
                CareList.URI_CARELIST_TODO,
                values,
                selection,
                selectionArgs);
    }

    /**
     * To Do状態の更新
     *
     * @param context コンテキスト
     * @param itemId 更新するTo DoのID
     * @param status 新しいステータス値
     * @return 更新件数
     */
    public static int updateTodoStatus(Context context, long itemId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // The finish time is set to now on every call, whatever the new status is.
        values.put("finish_timestamp", System.currentTimeMillis());

        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(itemId)};

        return context.getContentResolver().update(
                CareList.URI_CARELIST_TODO,
                values,
                selection,
                selectionArgs);
    }
}
