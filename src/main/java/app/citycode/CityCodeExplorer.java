/*
 * Looks up prefecture and city records through content-provider queries by name, by code or by
 * position, and turns the rows into CityCodeData. Position searches first narrow the rows with a
 * latitude/longitude box in the SQL selection, then measure each remaining row's exact distance
 * with Location.distanceBetween. One shared instance holds the context, the last significant
 * location and the city found for it, so getCachedCity can reuse that city until the position
 * moves far enough. Every query runs inside a synchronized method, so calls from different threads
 * run one at a time.
 */
package app.citycode;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.device2.Logger2;

import jp.co.welrirel.android.environment.db.contact.landmark.IpcAddrWithPrefAndCity;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcCityCode;
import jp.co.welrirel.android.environment.db.contact.landmark.IpcPrefCode;
import jp.co.welrirel.android.environment.db.data.CityCodeData;

import app.res.PrefectureResources;

public class CityCodeExplorer {
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static CityCodeExplorer instance;
    private Context context;
    /**
     * Last location accepted by isMoveSignificant. It is replaced only when a move counts as
     * significant, so distances are measured from it and not from the latest fix.
     */
    private Location lastLocation;
    /**
     * City found for lastLocation. It is null before the first lookup, after a null location, or
     * when the search found nothing.
     */
    private CityCodeData lastCityCode;

    private CityCodeExplorer(Context context) {
        this.context = context;
        lastLocation = null;
        lastCityCode = null;
    }

    /**
     * Synchronized so that two first calls cannot build two instances; the context from the first
     * call is the one the instance keeps.
     */
    public static synchronized CityCodeExplorer getInstance(Context context) {
        if (instance == null) {
            instance = new CityCodeExplorer(context);
        }
        return instance;
    }

    /**
     * Returns the location of the row that findCityByName accepts, or null when the name is
     * excluded, unmatched or found in more than one prefecture.
     */
    public Location getCityLocation(String cityname) {
        CityCodeData cityCodeData = findCityByName(cityname);
        if (cityCodeData != null) {
            return cityCodeData.getLocation();
        }
        return null;
    }

    /**
     * Finds the address row nearest to location, widening the radius until a match appears. Each
     * pass queries a box around the point, then keeps the closest row whose exact distance is
     * strictly under the current limit, so rows in the box corners beyond the circle are ignored.
     * Passes run at 1000, 2000 … 99000 m. After the 99000 m pass the limit becomes 100000, the
     * loop stops and null is returned. A query error or a null cursor returns null at once.
     */
    private synchronized CityCodeData findCityByLocation(Location location) {
        double latitude;
        double longitude;
        double distanceLimit = 1000.0d;
        String where_cond;
        Cursor cursor;
        CityCodeData cityCode = null;

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // 見つかるまで検索範囲を1000mずつ広げる
        do {
            // メートルを緯度・経度の幅に換算する
            double dlat = distanceLimit / 111319.71768607631d;
            // Degrees of longitude shrink with cos(latitude), so the box is widened east-west: at
            // 60° latitude cos is 0.5, which makes dlng twice dlat.
            double dlng = distanceLimit / (Math.cos((3.141592653589793d * latitude) / 180.0d) * 111319.71768607631d);
            // The bounds are concatenated into the selection as decimal text, so the selection
            // arguments stay null.
            where_cond = "(LATITUDE between " + (latitude - dlat) +
                    " and " + (dlat + latitude) +
                    ") and (LONGITUDE between " + (longitude - dlng) + " and " + (dlng + longitude) + ")";

            try {
                cursor = this.context.getContentResolver().query(
                        IpcAddrWithPrefAndCity.getUri(this.context),
                        new String[]{
                                "PREFCODE",
                                "PREFNAME",
                                "PREFREADNAME",
                                "CITYCODE",
                                "CITYNAME1",
                                "CITYNAME2",
                                "CITYREADNAME1",
                                "CITYREADNAME2",
                                "ADDRCODE",
                                "ADDRNAME1",
                                "ADDRNAME2",
                                "ADDRREADNAME1",
                                "ADDRREADNAME2",
                                "LATITUDE",
                                "LONGITUDE"},
                        where_cond,
                        null,
                        null);
            } catch (SQLiteException e) {
                // Ends the whole search and not just this pass, so a failing query yields null
                // even if a wider radius might have matched.
                return null;
            }
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                // -1 means that no candidate has been kept yet in this pass.
                float distance = -1.0f;
                do {
                    float dist_info[] = new float[3];
                    Location.distanceBetween(
                            location.getLatitude(),
                            location.getLongitude(),
                            cursor.getDouble(cursor.getColumnIndex("LATITUDE")),
                            cursor.getDouble(cursor.getColumnIndex("LONGITUDE")),
                            dist_info);

                    float dest_distance = dist_info[0];
                    // 範囲内で最も近い地点を採用する
                    if (dest_distance < distanceLimit && (distance < 0.0f || dest_distance < distance)) {
                        // A row at the same distance as the kept one does not replace it, so ties
                        // go to the first row returned.
                        cityCode = new CityCodeData(cursor.getString(cursor.getColumnIndex("PREFCODE")),
                                cursor.getString(cursor.getColumnIndex("PREFNAME")),
                                cursor.getString(cursor.getColumnIndex("PREFREADNAME")),
                                cursor.getString(cursor.getColumnIndex("CITYCODE")),
                                cursor.getString(cursor.getColumnIndex("CITYNAME1")),
                                cursor.getString(cursor.getColumnIndex("CITYNAME2")),
                                cursor.getString(cursor.getColumnIndex("CITYREADNAME1")),
                                cursor.getString(cursor.getColumnIndex("CITYREADNAME2")),
                                cursor.getString(cursor.getColumnIndex("ADDRCODE")),
                                cursor.getString(cursor.getColumnIndex("ADDRNAME1")),
                                cursor.getString(cursor.getColumnIndex("ADDRNAME2")),
                                cursor.getString(cursor.getColumnIndex("ADDRREADNAME1")),
                                cursor.getString(cursor.getColumnIndex("ADDRREADNAME2")),
                                cursor.getDouble(cursor.getColumnIndex("LATITUDE")),
                                cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
                        distance = dest_distance;
                    }
                } while (cursor.moveToNext());
            }
            // Closed after each pass because the next pass opens a new cursor.
            cursor.close();

            // The limit grows even after a match, but the loop condition tests cityCode first, so
            // a found city still ends the search.
            distanceLimit += 1000.0d;
        }
        while (cityCode == null && distanceLimit < 100000.0d);
        return cityCode;
    }


    /**
     * Returns false when location has the same coordinates as lastLocation or lies less than half
     * of distanceLimit from it. Otherwise it stores location as lastLocation and returns true.
     * With the 1000 used by updateCachedCity, a 499 m move is ignored and a 500 m move counts.
     * With no lastLocation yet, it records the location and returns true.
     */
    private boolean isMoveSignificant(Location location, int distanceLimit) {
        Location location2 = this.lastLocation;
        if (location2 != null) {
            // Exact equality skips the distance computation when the fix has not changed.
            if (location2.getLatitude() == location.getLatitude()) {
                if (this.lastLocation.getLongitude() == location.getLongitude()) {
                    return false;
                }
            }
            float[] results = new float[3];
            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    this.lastLocation.getLatitude(),
                    this.lastLocation.getLongitude(),
                    results);
            // 1000 / 2.0f is computed as a float, 500.0, so the threshold keeps its fraction for
            // odd limits.
            if (results[0] < distanceLimit / 2.0f) {
                return false;
            }
        }
        this.lastLocation = location;
        return true;
    }

    /**
     * Both name lookups pass their input here first. The match is exact and case-sensitive through
     * List.contains, and an empty resource array excludes nothing.
     */
    private boolean isExcludedPrefecture(String prefecture) {
        int id_val = PrefectureResources.excludedPrefectures;
        Resources resources = this.context.getResources();
        String[] excluded_prefectures = resources.getStringArray(id_val);
        if (excluded_prefectures == null || excluded_prefectures.length == 0) {
            return false;
        }
        List<String> prefecture_list = Arrays.asList(excluded_prefectures);
        return prefecture_list.contains(prefecture);
    }

    /**
     * A null location clears the cache. A small move keeps the cached city. If the cache is empty
     * because an earlier search found nothing, the search runs again even without a significant
     * move.
     */
    private void updateCachedCity(Location location) {
        if (location == null) {
            this.lastCityCode = null;
            return;
        }

        if (!isMoveSignificant(location, 1000)) {
            if (this.lastCityCode != null) {
                return;
            }
        }
        this.lastCityCode = findCityByLocation(location);
    }

    /**
     * Uncached lookup: it runs the widening search on every call and leaves lastLocation and
     * lastCityCode untouched.
     */
    public  CityCodeData lookupCity(Location location){
        if (location == null) {
            return null;
        }
        return findCityByLocation(location);
    }

    /**
     * Matches CITYNAME1 either exactly or as the name followed by one of the listed suffix
     * characters, since a glob bracket set matches exactly one character. Only when that finds no
     * row does it try CITYNAME2 with the shorter suffix set. A name listed in the
     * excluded-prefecture resource returns null before any query.
     */
    public synchronized CityCodeData findCityByName(String cityName) {
        CityCodeData cityData = null;
        Cursor cursor = null;
        String prefCode = null;
        if (isExcludedPrefecture(cityName)) {
            return null;
        }
        try {
            cursor = this.context.getContentResolver().query(
                    IpcCityCode.getUri(this.context),
                    new String[]{
                            "PREFCODE",
                            "CITYCODE",
                            "LATITUDE",
                            "LONGITUDE"},
                    "CITYNAME1 = ? or CITYNAME1 glob ?",
                    new String[]{cityName, cityName + "[市区郡町村]"},
                    null);

            if (cursor == null || cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = this.context.getContentResolver().query(
                        IpcCityCode.getUri(this.context),
                        new String[]{
                                "PREFCODE",
                                "CITYCODE",
                                "LATITUDE",
                                "LONGITUDE"},
                        "CITYNAME2 = ? or CITYNAME2 glob ?",
                        new String[]{cityName, cityName + "[区町村]"},
                        null);
                if (cursor == null || cursor.getCount() < 1) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
            }

            // 同じ名前が複数の都道府県にある場合は特定できない
            if (cursor.getCount() > 1 && cursor.moveToFirst()) {
                // When there are several rows, all must share the first row's PREFCODE, and one
                // differing code returns null. Several rows from one prefecture pass this check,
                // and the first row is used.
                int firstPrefCode = cursor.getInt(cursor.getColumnIndex("PREFCODE"));
                while (cursor.moveToNext()) {
                    if (firstPrefCode != cursor.getInt(cursor.getColumnIndex("PREFCODE"))) {
                        cursor.close();
                        return null;
                    }
                }
            }

            // Rewinds the cursor, because the check above may have left it on the last row.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            prefCode = cursor.getString(cursor.getColumnIndex("PREFCODE"));
            cityData = new CityCodeData(
                    prefCode,
                    cursor.getString(cursor.getColumnIndex("CITYCODE")),
                    cursor.getDouble(cursor.getColumnIndex("LATITUDE")),
                    cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
        } catch (Throwable e) {
            // Closes the cursor on any failure, then rethrows so the caller still sees the error.
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
        cursor.close();
        return cityData;
    }


    /**
     * Behaves the same as lookupCity: null for a null location, otherwise an uncached search.
     */
    public CityCodeData lookupCityOrNull(Location location) {
        if (location == null) {
            return null;
        }
        return findCityByLocation(location);
    }

    /**
     * Builds a key from the prefecture code followed by the city code. A prefecture match is tried
     * first and is built with city code "000", so prefecture code "01" would give "01000".
     * Otherwise a city match is used, and null is returned if neither name matches.
     */
    public String getCityCodeKey(String prefecture) {
        CityCodeData city_code = findPrefectureByName(prefecture);
        if (city_code != null) {
            return city_code.getPrefCode() + city_code.getCityCode();
        }
        CityCodeData cityCode = findCityByName(prefecture);
        if (cityCode != null) {
            return cityCode.getPrefCode() + cityCode.getCityCode();
        }
        return null;
    }

    /**
     * Matches PREFNAME either exactly or with one suffix character from the listed set, and uses
     * the first row without checking for several matches. A query exception is not caught here.
     */
    public synchronized CityCodeData findPrefectureByName(String prefectureName) {
        CityCodeData cityCdata = null;
        Cursor cursor = null;
        if (isExcludedPrefecture(prefectureName)) {
            return null;
        }

        cursor = this.context.getContentResolver().query(
                IpcPrefCode.getUri(this.context),
                new String[]{
                        "PREFCODE",
                        "PREFNAME",
                        "LATITUDE",
                        "LONGITUDE"},
                "PREFNAME = ? or PREFNAME glob ?",
                new String[]{prefectureName, prefectureName + "[都府県]"},
                null);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        String prefCode = cursor.getString(cursor.getColumnIndex("PREFCODE"));
        // Prefecture results reuse CityCodeData, with city code "000".
        cityCdata = new CityCodeData(
                prefCode,
                "000",
                cursor.getDouble(cursor.getColumnIndex("LATITUDE")),
                cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
        cursor.close();
        return cityCdata;
    }

    /**
     * Synchronized so that the update and the read of lastCityCode happen as one step.
     */
    public synchronized CityCodeData getCachedCity(Location location) {
        updateCachedCity(location);
        return lastCityCode;
    }

    public Location getPrefectureLocation(String prefName) {
        CityCodeData cityCodeData = findPrefectureByName(prefName);
        if (cityCodeData != null) {
            return cityCodeData.getLocation();
        }
        return null;
    }

    /**
     * Maps each prefecture code to its name. The TreeMap keeps the entries sorted by the code
     * string, and a repeated code keeps the last row's name. A null cursor gives an empty map.
     */
    public synchronized Map<String, String> getPrefectureNames() {
        String code;
        Map<String, String> names = new TreeMap<>();
        Cursor cursor = this.context.getContentResolver().query(
                IpcPrefCode.getUri(this.context),
                new String[]{
                        "PREFNAME",
                        "PREFCODE"},
                null,
                null,
                null);
        if (cursor == null) {
            return names;
        }

        // Column indexes are looked up once, before the loop.
        int name_col_index = cursor.getColumnIndex("PREFNAME");
        int code_col_index = cursor.getColumnIndex("PREFCODE");
        while (cursor.moveToNext()) {
            code = cursor.getString(code_col_index);
            names.put(code, cursor.getString(name_col_index));
        }
        cursor.close();
        return names;
    }

    /**
     * Returns the first matching name, or null when there is no row or no cursor.
     */
    public synchronized String getPrefectureNameByCode(String code) {
        String name = null;

        Cursor cursor = this.context.getContentResolver().query(
                IpcPrefCode.getUri(this.context),
                new String[]{
                        "PREFNAME"},
                "PREFCODE = ?",
                new String[]{code},
                null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("PREFNAME"));
        }
        cursor.close();
        return name;
    }

    /**
     * Collects the distinct prefecture codes of address rows within area_size metres of loc. A box
     * query narrows the rows, then each row's exact distance must be at most area_size; this test
     * is inclusive, unlike the strict test in findCityByLocation. The list is copied from a
     * HashSet, so its order is unspecified. A query error or a null cursor gives an empty list.
     */
    public synchronized List<String> findPrefCodesNearby(Location loc, double area_size) {
        Set<String> prefCodes = new HashSet<>();
        Cursor cursor = null;
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        double dlat = (area_size / 111319.71768607631d);
        double dlng = (area_size / (Math.cos((3.141592653589793d * lat) / 180.0d) * 111319.71768607631d));

        String latitude_begin = String.valueOf(lat - dlat);
        String latitude_end = String.valueOf(lat + dlat);

        String longitude_begin = String.valueOf(lng - dlng);
        String longitude_end = String.valueOf(lng + dlng);

        try {
            cursor = this.context.getContentResolver().query(
                    IpcAddrWithPrefAndCity.getUri(this.context),
                    new String[]{
                            "PREFCODE",
                            "PREFNAME",
                            "LATITUDE",
                            "LONGITUDE"},
                    "(LATITUDE between " + latitude_begin +
                            " and " + latitude_end +
                            ") and (LONGITUDE between " + longitude_begin +
                            " and " + longitude_end + ")",
                    null,
                    null);
        } catch (SQLiteException e) {
            return Collections.emptyList();
        }
        if (cursor == null) {
            return Collections.emptyList();
        }

        while (true) {
            while (true) {
                if (!cursor.moveToNext()) {
                    cursor.close();
                    return new ArrayList<>(prefCodes);
                }

                // Holds the PREFCODE column value despite its name.
                String prefName = cursor.getString(cursor.getColumnIndex("PREFCODE"));

                // Once a code is in the set, later rows with that code skip the distance
                // computation.
                if (prefCodes.contains(prefName)) {
                    continue;
                }

                // Only the distance slot of the result array is read, so one element is enough.
                float[] dist_info = new float[1];
                Location.distanceBetween(
                        loc.getLatitude(),
                        loc.getLongitude(),
                        cursor.getDouble(cursor.getColumnIndex("LATITUDE")),
                        cursor.getDouble(cursor.getColumnIndex("LONGITUDE")),
                        dist_info);

                if (dist_info[0] <= area_size) {
                    Logger2.verbose("CityCodeExplorer", "prefCode:" + prefName + " prefName:" + cursor.getString(cursor.getColumnIndex("PREFNAME")));
                    prefCodes.add(prefName);
                }
            }
        }
    }

    /**
     * Splits code into a two-character prefecture part and a three-character city part, so "12345"
     * gives "12" and "345". Characters after the fifth are ignored, and a shorter code returns
     * null.
     */
    public synchronized String getCityNameByCode(String code) {
        String name = null;

        if (code.length() < 5) {
            return null;
        }

        String prefCode = code.substring(0, 2);
        String cityCode = code.substring(2, 5);

        Cursor cursor = this.context.getContentResolver().query(
                IpcCityCode.getUri(this.context),
                new String[]{
                        "CITYNAME1"},
                "PREFCODE = ? AND CITYCODE = ?",
                new String[]{prefCode, cityCode},
                null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("CITYNAME1"));
        }
        cursor.close();
        return name;
    }
}
