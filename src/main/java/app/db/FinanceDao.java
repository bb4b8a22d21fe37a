/*
 * Reads and writes finance rows through the content provider at Finance.URI_FINANCE, and adds a
 * few string helpers for codes and numbers. Rows enter through insertFinance with READ_FLAG 2.
 * queryFinanceList excludes that value, so a row is listed only once its READ_FLAG changes (for
 * example to 1 by markFinanceRead) and its UPDATE_MILLIS falls inside the age window. The list is
 * then narrowed to codes that FinanceSettings maps to an enabled slot, so the stored settings
 * decide which rows show.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.Finance;
import jp.co.welrirel.android.environment.db.data.FinanceData;

public abstract class FinanceDao {
    /**
     * Cuts everything from the first dot without rounding: "123.45" gives "123", and "100" comes
     * back unchanged.
     */
    public static String trimDecimalPart(String number) {
        return number.contains(".") ? number.substring(0, number.indexOf(".")) : number;
    }

    public static void deleteFinance(Context context, String id) {
        context.getContentResolver().delete(
                Finance.URI_FINANCE,
                "ID =? ",
                new String[]{id});
    }

    public static List getFinanceList(Context context) {
        // 43,200,000 ms is twelve hours, so only rows updated within the last twelve hours
        // qualify.
        return queryFinanceList(context, 43200000L);
    }

    public static List queryFinanceList(Context context, long maxAge) {
        Cursor cursor;
        ContentResolver contentResolver = context.getContentResolver();
        // The first argument excludes rows still at READ_FLAG 2, as insertFinance leaves them. The
        // second is the cutoff, e.g. now minus twelve hours when called from getFinanceList.
        String[] selectionArgs = new String[]{"2", String.valueOf(System.currentTimeMillis() - maxAge)};
        Uri uri = Finance.URI_FINANCE;
        String[] strArr = new String[]{"ID", "CODE", "NAME", "NAME_SHORT", "NAME_READ", "TYPE", "URL", "PRICE", "CHANGE_PRICE", "FLAG_YEAR_HIGH", "FLAG_YEAR_LOW", "FLAG_STOP_HIGH", "FLAG_STOP_LOW", "FLAG_CLOSE", "UPDATE_MILLIS", "READ_FLAG"};
        // Rows come sorted by CHANGE_RATE, largest first, even though that column is not in the
        // projection.
        cursor = contentResolver.query(uri, strArr, "READ_FLAG !=? AND UPDATE_MILLIS >?", selectionArgs, "CHANGE_RATE DESC");
        // A null cursor gives null, while a query with no matching rows gives an empty list.
        if (cursor == null) {
            return null;
        }
        List list = new ArrayList();
        while (cursor.moveToNext()) {
            // Columns are read by position, so these indexes must stay in step with the projection
            // array above.
            String id = cursor.getString(0);
            String code = cursor.getString(1);
            String name = cursor.getString(2);
            String shortName = cursor.getString(3);
            String yomi = cursor.getString(4);
            String type = cursor.getString(5);
            String url = cursor.getString(6);
            float price = cursor.getFloat(7);
            float changePrice = cursor.getFloat(8);
            // The four year and stop flags are stored as text and count as set only for the exact
            // string "true". FLAG_CLOSE and READ_FLAG are numbers and count as set only at 1.
            boolean yearHigh = "true".equals(cursor.getString(9));
            boolean yearLow = "true".equals(cursor.getString(10));
            boolean stopHigh = "true".equals(cursor.getString(11));
            boolean stopLow = "true".equals(cursor.getString(12));
            boolean close = cursor.getInt(13) == 1;
            long updateMillis = cursor.getLong(14);
            boolean readFlag = cursor.getInt(15) == 1;
            // findFinanceSlot returns -1 for a code held by no slot, and isFinanceEnabled rejects
            // -1, so such rows are dropped.
            if (FinanceSettings.isFinanceEnabled(context, FinanceSettings.findFinanceSlot(context, code))) {
                list.add(new FinanceData(id, code, name, shortName, yomi, type, url, price, changePrice, yearHigh, yearLow, stopHigh, stopLow, close, updateMillis, readFlag));
            }
        }
        cursor.close();
        return list;
    }

    public static boolean isFxReuCode(String code) {
        return code.equals("FX-REU");
    }

    public static boolean hasFinance(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(
                Finance.URI_FINANCE,
                new String[]{"ID"},
                "ID =? ",
                new String[]{id},
                null);

        if (cursor == null) return false;

        // A cursor that can move onto a first row means at least one row has this ID.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    public static boolean isStockCode(String code) {
        return code.equals("STOCK");
    }

    public static boolean isStockIndexCode(String code) {
        return code.equals("STOCK-IDX");
    }

    public static void insertFinance(Context context, FinanceData finance) {
        // An existing ID leaves the stored row untouched, so repeated inserts of the same ID do
        // nothing.
        if (hasFinance(context, finance.getId())) return;

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("ID", finance.getId());
        values.put("CODE", finance.getCode());
        values.put("NAME", finance.getName());
        values.put("NAME_SHORT", finance.getShortName());
        values.put("NAME_READ", finance.getYomi());
        values.put("TYPE", finance.getType());
        values.put("URL", finance.getUrl());
        // Price and update columns are not written here. READ_FLAG 2 keeps the new row out of
        // queryFinanceList for now.
        values.put("FLAG_CLOSE", 0);
        values.put("READ_FLAG", 2);
        contentResolver.insert(Finance.URI_FINANCE, values);
    }

    public static void markFinanceRead(Context context, String id) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Setting 1 lets the row pass the READ_FLAG filter in queryFinanceList.
        values.put("READ_FLAG", 1);
        contentResolver.update(
                Finance.URI_FINANCE,
                values,
                "ID =? ",
                new String[]{id});
    }
}
