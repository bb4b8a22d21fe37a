/*
 * Decides whether a position lies inside the user's everyday range of movement, using one shared
 * instance whose score, verdict and last position carry over between calls. updateScore, reached
 * directly or through checkCurrentLocation, queries stored location history in a box around the
 * position and sums a closeness score from cached distances. If that score never passes the cap,
 * it falls back to hasEnoughVehicles, which counts nearby walk or stop records that follow a car
 * or train record. The whole update runs under the instance lock, so getScore never sees a
 * half-built score, and a positive verdict is also stored once through DailyAreaPrefs.
 */
package app.citycode;

import app.db.DailyAreaPrefs;
import app.db.LocationDb;
import app.device2.Logger2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.BaseColumns;

import androidx.collection.LongSparseArray;

import jp.co.welrirel.android.environment.db.contact.Locations;
import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.data.VehicleData;

/**
 * 現在地が1日の行動範囲内かどうかを判定する
 */
public class DailyAreaExplorer {

    /**
     * Created eagerly and reached only through getInstance, since the constructor is private; all
     * callers share the cache, score and verdict.
     */
    private static DailyAreaExplorer instance = new DailyAreaExplorer();

    // 行動範囲とする１回の距離
    private static final double DISTANCE = 1500;

    /**
     * スコアの上限値
     */
    private static final float MAX_SCORE = 12.0f;

    /**
     * Holds Long distances in metres from a rounded history point to the position of the current
     * updateScore call; it is cleared at the start of each recalculation because the distances
     * depend on that position.
     */
    private LongSparseArray distanceCache = new LongSparseArray();

    /**
     * The position of the last completed recalculation; updateScore returns the stored verdict
     * unchanged while the latitude and longitude stay exactly equal to it.
     */
    private Location lastLocation;
    private boolean explored = false;

    /**
     * The sum of closeness points from the last recalculation; it is kept when the vehicle
     * fallback decides the verdict.
     */
    private float score = 0.0f;;

    private DailyAreaExplorer(){
    }

    /**
     * 現在地周辺で徒歩・停止した記録のうち、直前の記録が車または電車であるものが3件以上ある場合に trueを返す
     */
    private boolean hasEnoughVehicles(Context rc, Location currentLoc) {
        // Builds a bounding box of 500 m on each side; the longitude half-width is divided by
        // cos(latitude), so it widens away from the equator to cover a similar ground distance.
        double lat = currentLoc.getLatitude();
        double lon = currentLoc.getLongitude();

        // 500m を緯度・経度の差分に換算
        double lat_delta = 0.004491567265828048;
        double lon_delta = 500.0 / (Math.cos(Math.PI * lat / 180.0) * 111319.71768607631);

        /* 現在地周辺で徒歩・停止した記録 */
        String whereStr =
                "(" + "VEHICLETYPE" + "=" + String.valueOf(VehicleData.VehicleType.WALK.toInteger()) + " or "
                + "VEHICLETYPE" + "=" + String.valueOf(VehicleData.VehicleType.STOP.toInteger()) + ")"
                + " and ("
                + "LATITUDE" + " between " + (lat - lat_delta) + " and " + (lat + lat_delta)
                + ") and (" // and
                + "LONGITUDE" + " between "
                + (lon - lon_delta) + " and " + (lon + lon_delta)
                + ")";

        ContentResolver cr = rc.getContentResolver();
        Cursor c = cr.query(Vehicles.URI,
                new String[] {BaseColumns._ID, "TIMESTAMP", "LATITUDE", "LONGITUDE"},
                whereStr,
                null,
                null);
        if (c == null) {
            return false;
        }
        int count = 0;
        boolean moved = false;
        if (c.moveToFirst()) {
            do {
                // Each matching record's id minus one is looked up as the preceding record, which
                // costs one extra query per row. A missing row or a null cursor gives -1, which
                // never counts.
                long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                int vType = getVehicleType(rc, id - 1);
                if (vType == VehicleData.VehicleType.CAR.toInteger() || vType == VehicleData.VehicleType.TRAIN.toInteger()) {
                    ++count;
                }
                // The scan stops at the third car or train predecessor; fewer than three across
                // all rows leaves moved false.
                if (count >= 3) {
                    moved = true;
                    break;
                }
            } while (c.moveToNext()); // Move Cursor to the next row
        }
        c.close();
        return moved;
    }

    private Cursor queryNearbyLocations(Context ctx, Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        // 1500m を緯度・経度の差分に換算
        double lat_delta = 0.013474701797484145;
        // Same box scheme as hasEnoughVehicles but 1500 m wide, so its corners hold points further
        // than DISTANCE away; updateScore clamps those to zero points.
        double lon_delta = DISTANCE / (Math.cos(Math.PI * lat / 180.0) * 111319.71768607631);

        ContentResolver cr = ctx.getContentResolver();
        String whereStr = "(" + "LATITUDE"
                + " between " + (lat - lat_delta) + " and " + (lat + lat_delta)
                + ") and (" // and
                + "LONGITUDE" + " between "
                + (lon - lon_delta) + " and " + (lon + lon_delta)
                + ")";
        return cr.query(Locations.CONTENT_URI, new String[] {"LATITUDE", "LONGITUDE", }, whereStr, null, null);
    }

    private Long cachedDistance(double lat, double lon, Location to) {
        // Rounds both coordinates down to 0.001 degree and packs them into one key, with latitude
        // shifted left by 19 bits above the longitude part (0..360000, which fits in 19 bits). For
        // example, 35.6812, 139.7671 gives (125681 << 19) + 319767, so nearby points in the same
        // cell reuse one distance.
        long key = ((long) ((lat + 90) * 1000) << 19) + (long) ((lon + 180) * 1000);
        if (this.distanceCache.indexOfKey(key) >= 0) {
            return (Long) this.distanceCache.get(key);
        }

        float res[] = new float[3];
        // Only res[0], the distance in metres, is used, and it is truncated to whole metres before
        // being cached.
        Location.distanceBetween(lat, lon, to.getLatitude(), to.getLongitude(), res);
        long d = (long) res[0];
        this.distanceCache.put(key, d);
        return d;
    }

    public static DailyAreaExplorer getInstance() {
        return instance;
    }

    private int getVehicleType(Context rc, long id) {
        ContentResolver cr = rc.getContentResolver();
        String whereStr = BaseColumns._ID + "=?";
        Cursor c = cr.query(Vehicles.URI,
                new String[] {"VEHICLETYPE"},
                whereStr,
                new String[] {Long.toString(id)},
                null);
        if (c == null) {
            return -1;
        }
        // Stays -1 when the id has no row, so callers compare it only against known vehicle type
        // codes.
        int vType = -1;
        if (c.moveToFirst()) {
            vType = c.getInt(c.getColumnIndex("VEHICLETYPE"));
        }
        c.close();
        return vType;
    }

    /**
     * 現在地に基づきスコアを返します。 返される値は0以上です。
     * 高い方が、1日の行動範囲内に近い状態を意味します。
     * スコアの算出をしたい場合は、checkCurrentLocation()を使用します。
     */
    public float getScore() {
        // Locks on the same monitor as updateScore, so it returns either the previous score or the
        // finished new one.
        synchronized(this) {
            return score;
        }
    }

    /**
     * 現在地を取得して、スコアを更新します。
     * このメソッドを実行すると|explored|も最新の値に更新されるので、より負荷の大きい処理が増えるので注意してください。
     */
    public boolean checkCurrentLocation(Context c) {
        // Reads the last stored position, which may be null; in that case updateScore returns
        // false and keeps the old score.
        Location loc = LocationDb.getLastLocation(c);
        return updateScore(c, loc);
    }


    /**
     * 現在地から1500m以内の位置履歴について、近いほど大きい点数(0〜1)を加算し、
     * 上限値を超えた場合は1日の行動範囲内と判定する。
     * 超えない場合は、周辺で車・電車から降りた記録があるかで判定する。
     * 位置が前回と同じ場合は前回の判定結果を返す。
     */
    public boolean updateScore(Context ctx, Location loc) {
        // A null context or position returns false without touching the stored score or verdict.
        if (ctx == null || loc == null) {
            return false;
        }
        synchronized(this) {
            if (lastLocation != null) {
                if (lastLocation.getLatitude() == loc.getLatitude() && lastLocation.getLongitude() == loc.getLongitude()) { // if not changed
                    return explored; // doesn't process
                }
            }
            // When the query fails, false is returned before lastLocation, score and explored are
            // reset, so the old state remains for getScore and the next call.
            Cursor c = queryNearbyLocations(ctx, loc);
            if (c == null) {
                return false;
            }
            lastLocation = new Location(loc);
            explored = false;
            score = 0.0f;
            this.distanceCache.clear();

            if (c.moveToFirst()) {
                do {
                    double lat = c.getDouble(c.getColumnIndex("LATITUDE"));
                    double lon = c.getDouble(c.getColumnIndex("LONGITUDE"));
                    long d = cachedDistance(lat, lon, loc);

                    if (d > DISTANCE) {
                        d = (long) DISTANCE;
                    }

                    // Each point adds 1 - d/1500. A point 300 m away adds 0.8 and one at 1500 m or
                    // beyond adds 0, so about 16 points at 300 m (12.8) are needed to pass the cap
                    // of 12.
                    score += 1.0 - (d / DISTANCE);

                    // The scan stops as soon as the sum passes the cap, so the stored score is
                    // just above 12 rather than the full total.
                    if (score > MAX_SCORE) {
                        explored = true;
                        break;
                    }
                } while(c.moveToNext());
            }
            c.close();

            // The vehicle check runs only when the location history alone did not decide.
            if (!explored) {
                explored = hasEnoughVehicles(ctx, loc);
                if (explored) {
                    Logger2.debug("DailyAreaExplorer", "checkGetffVehicle HIT!");
                }
            }
            Logger2.debug("DailyAreaExplorer", "Result is " + explored + ", score: " + score);
            // The preference is only ever set to true here; a later false verdict does not clear
            // it.
            if (explored && !DailyAreaPrefs.isDailyAreaJudged(ctx)) {
                DailyAreaPrefs.setDailyAreaJudged(ctx, true);
            }
            return explored;
        }
    }
}
