/*
 * Wraps content-provider access to the location tables: reading the newest fix, reading recent
 * appendix rows, and inserting location, measure-reason and appendix rows. Times are stored in
 * seconds, so inserts divide the caller's milliseconds by 1000 and reads multiply by 1000 when
 * building an android.location.Location. Reads treat a fix older than 48 hours as absent, and
 * queryLastLocationData turns a row whose latitude equals the invalid marker into a LocationData
 * without a Location. insertLocation returns the new row id, and insertAppendix stores a given
 * location id as the appendix row's _id.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.environment.db.contact.LocationAppendix;
import jp.co.welrirel.android.environment.db.contact.LocationMeasureReasons;
import jp.co.welrirel.android.environment.db.contact.Locations;
import jp.co.welrirel.android.environment.db.data.LocationAppendixData;
import jp.co.welrirel.android.environment.db.data.LocationData;

/**
 * Location関係のデータプロバイダとしてアクセスするときはこのクラスから使用します。
 */
abstract public class LocationHelper {

    /**
     * コンテキストから最新のLocationを取得します。<br>
     * 車両状態と判定された場合はnullが返されます。<br>
     * Locationが48時間より以前のものの場合はnullが返されます。
     */
    public static Location getLastLocation(Context context) {
        // Defaults to the vehicle check, so a car or train state gives null.
        return getLastLocation(context, true);
    }
    
    /**
     * コンテキストから最新のLocationを取得します。<br>
     * 48時間より以前のものの場合はnullが返されます。
     * @param checkIsVehicle 車両状態をチェックするかどうか
     */
    public static Location getLastLocation(Context context, boolean checkIsVehicle) {
        // Unwraps the LocationData; null comes back when there is no usable record and also when
        // the newest record has an invalid latitude.
        LocationData data = queryLastLocationData(context, checkIsVehicle);
        if (data != null) {
            return data.getLocation();
        } else {
            return null;
        }
    }

    /**
     * コンテキストから最新のLocationDataを取得します。<br>
     * 車両状態と判定された場合はnullが返されます。<br>
     * Locationが48時間より以前のものの場合はnullが返されます。
     */
    public static LocationData getLastLocationData(Context context) {
        return queryLastLocationData(context, true);
    }

    /**
     * 最新のLocationDataを取得します。<br>
     * Locationが48時間より以前のものの場合はnullが返されます。<br>
     * 緯度が無効値の場合はLocationがnullのLocationDataが返ります。
     * @param checkIsVehicle 車両状態をチェックするかどうか
     */
    public static LocationData queryLastLocationData(Context context, boolean checkIsVehicle) {
        // VehicleTypeが車両の時にチェックが必要な場合はnullを返す。
        if (checkIsVehicle && VehicleTypeStore.isCarOrTrain(context)) {
            // The vehicle check runs before any query, so no cursor is opened when it fails.
            return null;
        }

        // 最新の測位データを1件取得
        Uri uri = Locations.CONTENT_URI;
        // Newest by _id rather than by TIME, at most one row; invalid-latitude rows are not
        // filtered out here, unlike in getLatestLocationData.
        Cursor c = context.getContentResolver().query(uri, null, null,
                null, "_id" + " desc" + " limit 1");
        if (c == null) {
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        double latitude = c.getDouble(c
                .getColumnIndex("LATITUDE"));
        long sec = c.getLong(c.getColumnIndex("TIME"));

        // TIME is in seconds, so the cutoff is the current seconds minus 172800; with a current
        // time of 1,000,000 s, any record before 827,200 s counts as absent.
        if (sec < (System.currentTimeMillis() / 1000) - (60 * 60 * 48)) {
            c.close();
            return null;
        }

        Location lastLoc = null;
        // 緯度が無効値（Integer.MAX_VALUE）でない場合のみLocationを生成する
        if (latitude != 2.147483647E09) {

            lastLoc = new Location(c.getString(c
                    .getColumnIndex("PROVIDER")));
            lastLoc.setLatitude(c.getDouble(c
                    .getColumnIndex("LATITUDE")));
            lastLoc.setLongitude(c.getDouble(c
                    .getColumnIndex("LONGITUDE")));
            lastLoc.setAccuracy(c.getFloat(c
                    .getColumnIndex("ACCURACY")));
            // Stored seconds become the milliseconds that Location expects.
            lastLoc.setTime((c.getLong(c
                    .getColumnIndex("TIME")) * 1000));
        }

        c.close();
        // sec is kept even when lastLoc is null, so callers can still see the time of a record
        // with an invalid latitude.
        return new LocationData(lastLoc, sec);

    }

    /**
     * 指定されたlimitの分だけ最新のLocation付随情報（気圧が正のもの）をDBから取り出す。
     */
    public static ArrayList getRecentAppendices(Context context, int limit) {
        ArrayList ret = new ArrayList();

        Uri uri = LocationAppendix.CONTENT_URI;
        // The limit is concatenated into the sort clause, giving at most limit rows, newest _id
        // first; rows with pressure of zero or less are skipped.
        Cursor c = context.getContentResolver().query(uri, null, "pressure" + "> 0",
                null, "_id" + " desc" + " limit " + limit);
        if (c == null) {
            return ret;
        }

        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            long time = c.getLong(c.getColumnIndex("TIME"));
            float altitude = c.getFloat(c.getColumnIndex("altitude"));
            float vacc = c.getFloat(c.getColumnIndex("vertical_accuracy"));
            float pressure = c.getFloat(c.getColumnIndex("pressure"));

            ret.add(new LocationAppendixData(id, time, altitude, vacc, pressure));
        }
        c.close();
        return ret;
    }

    /**
     * コンテキストから緯度が有効な最新のLocationDataを取得します。<br>
     * Locationが48時間より以前のものの場合はnullが返されます。<br>
     * 車両状態のチェックは行いません
     */
    public static LocationData getLatestLocationData(Context context) {
        // 緯度が無効値でない最新の測位データを取得
        final String selection = "LATITUDE" + "!=?";
        // Excluding the invalid-latitude marker in the query lets an older valid fix be found when
        // the newest row is invalid; that fix is then subject to the same 48-hour cutoff.
        final String[] selectionArgs = new String[] {
            Long.toString(2147483647L),
        };
        Uri uri = Locations.CONTENT_URI;
        Cursor c = context.getContentResolver().query(uri, null, selection,
                selectionArgs, "_id" + " desc" + " limit 1");
        if (c == null) {
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        LocationData data = null;

        // 該当するものが無い場合はnullが返ります。
        if (c.moveToNext()) {
            long sec = c.getLong(c.getColumnIndex("TIME"));
            // A stale row makes the method return null rather than look further back.
            if (sec >= (System.currentTimeMillis() / 1000) - (60 * 60 * 48)) {
                Location loc = new Location(c.getString(c
                        .getColumnIndex("PROVIDER")));
                loc.setLatitude(c.getDouble(c
                        .getColumnIndex("LATITUDE")));
                loc.setLongitude(c.getDouble(c
                        .getColumnIndex("LONGITUDE")));
                loc.setAccuracy(c.getFloat(c
                        .getColumnIndex("ACCURACY")));
                loc.setTime((c.getLong(c
                        .getColumnIndex("TIME")) * 1000));
                data = new LocationData(loc, sec);
            }
        }
        c.close();

        return data;
    }

    /**
     * locationsテーブルにレコードを新規追加する。
     * @param latitude 緯度
     * @param longitude 経度
     * @param accuracy 精度
     * @param provider プロバイダー名
     * @param time 時刻（ミリ秒）
     * @param reasons 測位取得要因一覧
     * @return 追加したレコードのid、追加できなかった場合は-1
     */
    public static long insertLocation (Context context, double latitude, double longitude, float accuracy,
            String provider, long time, LinkedHashMap reasons) {
        // Iterating a clone keeps later changes to the caller's map out of the loop; reasons must
        // not be null, and its keys and values are read as Integer and String.
        final LinkedHashMap localReasons = (LinkedHashMap) reasons.clone();
        long idx = -1;

        // Milliseconds become seconds, matching the TIME unit that the read methods expect.
        time = time / 1000;

        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("TIME", time);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        values.put("ACCURACY", accuracy);
        values.put("PROVIDER", provider);

        Uri uri = cr.insert(Locations.CONTENT_URI, values);
        if (uri != null) {
            // The new row id is parsed from the returned URI and written as location_id on one
            // reason row per map entry, in the map's insertion order; if the insert returns no
            // URI, no reason rows are written and -1 is returned.
            idx = ContentUris.parseId(uri);
            final Set<Map.Entry<Integer, String>> entrySetOfReasons = localReasons.entrySet();
            for (Map.Entry<Integer, String> entry : entrySetOfReasons) {
                values = new ContentValues();
                values.put("location_id", Long.valueOf(idx));
                values.put("trigger_id", entry.getKey());
                values.put("trigger_info", entry.getValue());
                cr.insert(LocationMeasureReasons.URI, values);
            }
        }

        return idx;
    }

    /**
     * Location付随情報のレコードを新規追加する。
     * @param context アプリコンテキスト
     * @param id 対応するLocationのid
     * @param time 時刻（ミリ秒）
     * @param altitude 高度
     * @param vertical_accuracy 垂直精度
     * @param pressure 気圧
     * @param vehicle 乗り物の種別
     */
    public static void insertAppendix (Context context, long id, long time, double altitude,
            float vertical_accuracy, float pressure, String vehicle) {

        // Converted to seconds, as in insertLocation.
        time = time / 1000;

        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        // The appendix row reuses the location's id as its own _id, tying it one to one to that
        // Locations row.
        values.put("_id", id);
        values.put("TIME", time);
        values.put("altitude", altitude);
        values.put("vertical_accuracy", vertical_accuracy);
        values.put("pressure", pressure);
        values.put("vehicle", vehicle);
        cr.insert(LocationAppendix.CONTENT_URI, values);
    }
}
