/*
 * Downloads a weather forecast for one area and character from a configured server, parses the XML
 * reply and writes it into the weather content provider. doDownload takes the area from the last
 * known location when none was set, skips the request while recent point and comment rows exist,
 * and clears the area again afterwards. readStream groups each item's fields into maps tagged
 * POINT, WEEKLY or COMMENT, or switches to widget mode when a data section appears. saveResults
 * then deletes stale rows and sends each map to its insert or upsert helper, between a transaction
 * insert and a commit or rollback insert.
 */
package app.download3;

import app.db.LocationDb;
import app.db.WeatherDao;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;
import app.citycode.CityCodeExplorer;
import app.device2.AccessLog;
import app.device2.Logger2;
import app.util.DateUtils;
import app.weather.AreaCodeLookup;
import app.weather.WeatherCodeTable;
import app.weather.WeatherIcon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.data.CityCodeData;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WniWeatherDownload extends ConfiguredServerDownloadJob {
    /**
     * Area sent to the server. It is set through setArea or, when null at download time, taken
     * from the current location, and it is reset to null after each doDownload that resolves it,
     * so every run resolves it anew.
     */
    private String area;
    /**
     * Character key sent as char in the request; it is also stored with comment rows and used to
     * find and delete them. A null value makes doDownload skip.
     */
    private String character;

    /**
     * Global switch read by getUrl: when true, every instance requests the fixed staging endpoint
     * instead of the configured server.
     */
    public static boolean useStaging = false;

    public WniWeatherDownload(Context context, ContentsCallback callback) {
        super(context, callback);
    }

    /**
     * Builds the forecast page link stored in weekly rows. A few spot codes map straight to a
     * prefecture name; other codes go from code to location to city to two-digit prefecture code
     * to name. A null at any step falls back to the bare forecast URL with no area parameter.
     */
    private String buildForecastUrl(String spotCode) {
        if (spotCode == null) {
            return "http://weathernews.jp/s/forecast/";
        } else {
            String prefName = mapSpotToPrefCode(spotCode);
            if (prefName != null) {
                return "http://weathernews.jp/s/forecast/?area=" + prefName;
            }
            Location l = findLocationForArea(spotCode);
            if (l == null) {
                return "http://weathernews.jp/s/forecast/";
            }
            CityCodeData data = CityCodeExplorer.getInstance(getContext()).lookupCity(l);
            if (data == null) {
                return "http://weathernews.jp/s/forecast/";
            }
            String prefname = (String) prefectureNames.get(data.getPrefCode());
            if (prefname == null) {
                return "http://weathernews.jp/s/forecast/";
            } else {
                return "http://weathernews.jp/s/forecast/?area=" + prefname;
            }
        }
    }

    /**
     * Two-digit prefecture codes 01 to 47 in the standard Japanese numbering, mapped to the
     * upper-case names used as the area parameter; for example, a city whose prefecture code is 13
     * yields ?area=TOKYO.
     */
    private static final Map prefectureNames = new HashMap() {
        {
            put("01", "HOKKAIDO");
            put("02", "AOMORI");
            put("03", "IWATE");
            put("04", "MIYAGI");
            put("05", "AKITA");
            put("06", "YAMAGATA");
            put("07", "FUKUSHIMA");
            put("08", "IBARAKI");
            put("09", "TOCHIGI");
            put("10", "GUNMA");
            put("11", "SAITAMA");
            put("12", "CHIBA");
            put("13", "TOKYO");
            put("14", "KANAGAWA");
            put("15", "NIIGATA");
            put("16", "TOYAMA");
            put("17", "ISHIKAWA");
            put("18", "FUKUI");
            put("19", "YAMANASHI");
            put("20", "NAGANO");
            put("21", "GIFU");
            put("22", "SHIZUOKA");
            put("23", "AICHI");
            put("24", "MIE");
            put("25", "SHIGA");
            put("26", "KYOTO");
            put("27", "OSAKA");
            put("28", "HYOGO");
            put("29", "NARA");
            put("30", "WAKAYAMA");
            put("31", "TOTTORI");
            put("32", "SHIMANE");
            put("33", "OKAYAMA");
            put("34", "HIROSHIMA");
            put("35", "YAMAGUCHI");
            put("36", "TOKUSHIMA");
            put("37", "KAGAWA");
            put("38", "EHIME");
            put("39", "KOUCHI");
            put("40", "FUKUOKA");
            put("41", "SAGA");
            put("42", "NAGASAKI");
            put("43", "KUMAMOTO");
            put("44", "OITA");
            put("45", "MIYAZAKI");
            put("46", "KAGOSHIMA");
            put("47", "OKINAWA");
        }
    };

    /**
     * True when a comment row exists for this area code and character with a time later than six
     * hours ago (6 × 3600 × 1000 = 21,600,000 ms). The ordering with LIMIT 1 only makes the query
     * stop after one match.
     */
    private boolean hasRecentComment(String area, String _character) {
        boolean result = false;
        Cursor cursor = getContentResolver().query(Weather.URI_COMMENT, null,
                "AREA_CODE = ? and "
                        + "CHARACTER =? and "
                        + "TIMEMILLIS"
                        + " > ?",
                new String[]{area, _character,
                        Long.toString(System.currentTimeMillis() - 6 * 3600 * 1000)},
                "TIMEMILLIS ASC LIMIT 1");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Both a fresh point row and a fresh comment must exist. The widget marker NotSet never counts
     * as recent, so widget data is not skipped by this check.
     */
    private boolean hasRecentData(String area, String character) {
        boolean result = false;
        if (!area.equals("NotSet")) {
            if (hasRecentPoint(area)) {
                if (hasRecentComment(area, character)) {
                    result = true;
                }
            }
        }
        Logger2.debug("WniWeatherDownloadContents", "hasRecentData:" + result);
        return result;
    }

    /**
     * Takes the earliest point row for the area name derived from the given code and accepts it
     * only if its time lies inside the open window from three hours ago to 24 hours ahead. For
     * example, with now at 12:00 a row at 08:00 fails while one at 10:00 passes. A missing row or
     * null cursor gives false.
     */
    private boolean hasRecentPoint(String area) {
        boolean result = false;
        long now = System.currentTimeMillis();
        Cursor cursor = getContentResolver().query(Weather.URI_POINT,
                null,
                "AREA" + " = ?",
                new String[]{toAreaCode(area)},
                "TIMEMILLIS ASC LIMIT 1");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long recTime = cursor.getLong(cursor.getColumnIndex("TIMEMILLIS"));

                if (((now - 3 * 3600 * 1000) < recTime) && ((now + 24 * 3600 * 1000) > recTime)) {
                    result = true;
                }
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Stores one comment, timestamped from its last field, which is parsed in RFC 822 day-name,
     * day, month, year, time and zone form with the US locale. An unparsable time, or a null area
     * name or code, returns false, and saveResults then rolls back the whole batch.
     */
    private boolean insertComment(String areaCode, String areaName, HashMap values) {
        boolean result = true;
        ContentValues cv = new ContentValues();
        if (areaName != null && areaCode != null) {
            Calendar c = Calendar.getInstance();
            // RFC822 format time
            DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
            try {
                c.setTime(format.parse((String) values.get("last")));
            } catch(ParseException e) {
                Logger2.debug("WniWeatherDownloadContents",
                        "comment time parse error. " + (String)values.get("last"));
                return false;
            }
            cv.put("AREA", areaName);
            cv.put("AREA_CODE", areaCode);
            cv.put("TIMEMILLIS", c.getTimeInMillis());
            cv.put("COMMENT", (String) values.get("text"));
            cv.put("CHARACTER", this.character);
            getContentResolver().insert(Weather.URI_COMMENT, cv);
            cv.clear();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Writes an hourly point row keyed by area name and timestamp. The time is the day's parsed
     * millis plus hour × 3,600,000, so hour 6 adds 21,600,000 ms. A row with the same area and
     * time is updated by its ID; otherwise a new row is inserted. A null area name returns false.
     */
    private boolean upsertPoint(HashMap values) {
        boolean result = true;
        ContentValues cv = new ContentValues();
        String areaName = resolveArea(values);
        if( areaName == null ) return false;

        String timeMillis = String.valueOf(parseDate((String) values
                .get("day")) + (Long.parseLong((String) values.get("hour")) * 3600 * 1000));
        cv.put("AREA", areaName);
        cv.put("WEATHER_CODE", (String) values.get("weather"));
        cv.put("TIMEMILLIS", timeMillis);
        cv.put("TEMP", (String) values.get("temp"));
        cv.put("RAIN", (String) values.get("rain"));

        Uri baseUri = Weather.URI_POINT;
        String key = "AREA"
                + " =? and "
                + "TIMEMILLIS"
                + "=?";
        Cursor cursor = getContentResolver().query(
                baseUri,
                null,
                key,
                new String[]{areaName, timeMillis},
                "TIMEMILLIS ASC LIMIT 1");
        // The update path closes the cursor and returns early, so the insert below runs only when
        // no matching row exists.
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                String where = "ID"
                        + " = ?";
                int id = cursor.getInt(cursor
                        .getColumnIndex("ID"));
                getContentResolver().update(
                        baseUri,
                        cv,
                        where,
                        new String[]{String.valueOf(id)});
                cursor.close();
                return result;
            } else {
                cursor.close();
            }
        }

        getContentResolver().insert(baseUri, cv);
        cv.clear();

        return result;
    }

    /**
     * Replaces the stored data for one response. NotSet selects widget mode, where every map goes
     * to the widget table; otherwise maps are sent by their type, and anything that is neither
     * POINT nor COMMENT is treated as weekly. The first helper that returns false stops the loop
     * and leads to a rollback instead of a commit.
     */
    private void saveResults(String weatherType, String areaName, SparseArray<HashMap<String, String>> values) {
        boolean error = false;
        // Paired with exactly one commit or rollback insert at the end, bracketing all the
        // deletions and inserts in between.
        getContentResolver().insert(Weather.URI_TRANSACTION, null);

        // Old rows are cleared before the new ones go in, so the rows inserted by this same call
        // are not removed.
        deleteOldData(areaName);
        if (!areaName.equals("NotSet")) {
            // Cleanup of expired points is skipped in widget mode.
            deleteExpiredPoints();
        }
        for (int i = 0; i < values.size(); i++) {
            if( areaName.equals("NotSet") ) {
                if (!insertWidget(values.valueAt(i))) {
                    error = true;
                    break;
                }
            } else if( values.valueAt(i).get("type").equals("POINT") ) {
                if(!upsertPoint(values.valueAt(i))) {
                    error = true;
                    break;
                }
            } else if( "COMMENT".equals(values.valueAt(i).get("type")) ) {
                if(!insertComment(weatherType, areaName, values.valueAt(i))) {
                    error = true;
                    break;
                }
            } else {
                if (!insertWeekly(values.valueAt(i))) {
                    error = true;
                    break;
                }
            }
        }
        if( error ) {
            getContentResolver().insert(Weather.URI_ROLLBACK, null);
        } else {
            getContentResolver().insert(Weather.URI_COMMIT, null);
        }
    }

    /**
     * Inserts one daily weekly row. Night columns copy the day values because the reply carries
     * one weather code and one pop per day. Unavailable measurements get sentinels: -999.0 for
     * felt temperatures and -1 for sunrise, sunset and UV. Description, categories and icons are
     * set only when the weather code is found in the table, and icons only when the icon code
     * parses as an integer.
     */
    private boolean insertWeekly(HashMap values) {
        boolean result = true;
        ContentValues cv = new ContentValues();
        String areaName = resolveArea(values);
        if( areaName == null ) return false;
        cv.put("AREA", areaName);
        cv.put("AREA_CODE", (String) values.get("code"));
        cv.put("WEATHER_CODE",
                (String) values.get("weather"));
        cv.put("WEATHER_CODE_NIGHT",
                (String) values.get("weather"));

        WeatherIcon weatherItem = WeatherCodeTable.lookup(Integer
                .parseInt((String) values.get("weather")));
        if (weatherItem != null) {
            cv.put("WEATHER_DESC",
                    weatherItem.getDescription());
            cv.put("MAIN_CATEGORY",
                    weatherItem.getMainCategory());
            cv.put("SUB_CATEGORY",
                    weatherItem.getSubCategory());
            cv.put("IMAGE_CATEGORY",
                    weatherItem.getImageCategory());

            // Night values mirror the day values
            cv.put("WEATHER_DESC_NIGHT",
                    weatherItem.getDescription());
            cv.put("MAIN_CATEGORY_NIGHT",
                    weatherItem.getMainCategory());
            cv.put("SUB_CATEGORY_NIGHT",
                    weatherItem.getSubCategory());
            cv.put("IMAGE_CATEGORY_NIGHT",
                    weatherItem.getImageCategory());
            try {
                cv.put("ICON", WeatherDao.getWeatherIconName(Integer.parseInt(weatherItem.getIconCode())));
                cv.put("ICON_NIGHT", WeatherDao.getWeatherIconName(Integer.parseInt(weatherItem.getIconCode())));
            } catch (NumberFormatException e) {
                // leave the icon unset
            }
        }
        cv.put("FEEL_TEMP_MAX",
                -999.0F);
        cv.put("FEEL_TEMP_MIN",
                -999.0F);
        cv.put("SUNRISE",
                -1);
        cv.put("SUNSET",
                -1);
        cv.put("UV_LEVEL",
                -1);
        cv.put("TIMEMILLIS",
                parseDate((String) values.get("day")));
        cv.put("TEMP_MAX",
                (String) values.get("tempmax"));
        cv.put("TEMP_MIN",
                (String) values.get("tempmin"));
        cv.put("POP", (String) values.get("pop"));
        cv.put("POP_NIGHT",
                (String) values.get("pop"));

        cv.put("LANGUAGE", "jp");
        cv.put("SOURCE", "WeatherNews");

        // The link is built from the raw item code, not from the resolved area name.
        cv.put("URL", buildForecastUrl((String) values.get("code")));
        getContentResolver().insert(Weather.URI_WEEKLY, cv);
        cv.clear();
        return result;
    }

    /**
     * Widget rows take the area name and code straight from the map without resolving them, and
     * this helper never reports failure.
     */
    private boolean insertWidget(HashMap values) {
        boolean result = true;
        ContentValues cv = new ContentValues();


        cv.put("AREA", (String) values.get("area"));
        cv.put("AREA_CODE", (String) values.get("code"));
        cv.put("WEATHER_CODE", (String) values.get("weather"));

        cv.put("TIMEMILLIS", parseDate((String) values.get("day")));
        cv.put("TEMP_MAX", (String) values.get("tempmax"));
        cv.put("TEMP_MIN", (String) values.get("tempmin"));

        cv.put("POP", (String) values.get("pop"));

        getContentResolver().insert(Weather.URI_WIDGET, cv);
        cv.clear();
        return result;
    }

    /**
     * Converts a server area code into the area name used as the AREA key in point and weekly
     * rows; callers treat a null result as failure.
     */
    private String toAreaCode(String contentsCode) {
        return AreaCodeLookup.findAreaName(getContext(), contentsCode);
    }

    /**
     * Returns a prefecture name, not a code, for five fixed spot codes; for example, FUJI gives
     * the name stored under 22, SHIZUOKA. Any other code gives null, and buildForecastUrl then
     * tries a location lookup. A null argument would make the string switch throw, so
     * buildForecastUrl checks for null first.
     */
    private String mapSpotToPrefCode(String spot) {
        switch (spot) {
            case "FUJI":
                return (String) prefectureNames.get("22");
            case "NASU":
                return (String) prefectureNames.get("09");
            case "TKRZ":
                return (String) prefectureNames.get("11");
            case "TYNK":
                return (String) prefectureNames.get("27");
            case "TCP":
                return (String) prefectureNames.get("30");
            default:
                return null;
        }
    }

    /**
     * Reads the area code column for the last stored location; null when no location has been
     * stored.
     */
    private String getCurrentAreaCode() {
        Location loc = LocationDb.getLastLocation(getContext());
        if (loc == null) return null;
        return WeatherDao
                .getLocationColumn(getContext(), loc, "AREACODE");
    }

    private Location findLocationForArea(String area) {
        return AreaCodeLookup.findLocation(getContext(), area);
    }

    /**
     * A code in the map wins and is converted to an area name; only when there is no code is the
     * plain name text used.
     */
    protected String resolveArea(HashMap values) {
        if (values.get("code") != null) {
            return toAreaCode((String) values.get("code"));
        } else {
            return (String) values.get("area");
        }
    }

    /**
     * Inverse of hasRecentData for the current location, with a null area or character replaced by
     * an empty string so the queries still run. Unlike doDownload, it ignores any area set through
     * setArea.
     */
    public boolean isDownloadNeeded() {
        String c, a;
        c = (character == null) ? "" : character;
        a = getCurrentAreaCode();
        return !hasRecentData((a == null) ? "" : a, c);
    }

    public void setArea(String value) {
        area = value;
    }

    public void setCharacter(String value) {
        character = value;
    }

    @Override
    public String getName() {
        return "WNIWeather";
    }

    @Override
    protected boolean doDownload() {
        // Returns false without a request when the character is unset, when neither a set area nor
        // the current location gives an area, or when recent data already exists.
        if( character == null ) {
            Logger2.debug("WniWeatherDownloadContents", "download skip. character is null");
            return false;
        }
        if( area == null ) {
            area = getCurrentAreaCode();
            if( area == null ) {
                Logger2.debug("WniWeatherDownloadContents", "download skip. area is null");
                return false;
            }
        }
        Logger2.debug("WniWeatherDownloadContents", "area = " + area + ", character = " + character);

        if(hasRecentData(area, character)) {
            Logger2.debug("WniWeatherDownloadContents", "download skip. has recent data");
            area = null;
            return false;
        }

        // Area and character are both non-null here, as getUrl and getRequestTag require.
        boolean result = super.doDownload();
        area = null;
        return result;
    }

    /**
     * Builds the request query string; for example, area 13 and character A give
     * appid=…&area=13&char=A. When either value is null, a MissingArgumentException is thrown
     * instead.
     */
    @SneakyThrows
    @Override
    protected String getRequestTag() {
        if (area == null || character == null) {
            throw new MissingArgumentException("Weather argument");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("appid=YOUR_APP_ID&");
            sb.append("area=");
            sb.append(area);
            sb.append("&char=");
            sb.append(character);
            return sb.toString();
        }
    }

    /**
     * The area is appended as a query parameter in both modes, so it must already be resolved, as
     * doDownload does before calling the superclass.
     */
    @Override
    protected String getUrl() {
        StringBuilder sb = new StringBuilder();
        if( useStaging ) {
            sb.append("https://staging.example/epsv1/weather.php");
        } else {
            String serverUrl = EpsServer.getServerUrl();
            sb.append(serverUrl);
            sb.append("weather.php");
        }
        sb.append("?area=").append(area);
        return sb.toString();
    }

    /**
     * Pull-parses the reply into a SparseArray of field maps, indexed in document order. The
     * section tags weekly, point and comment set the type stamped on each item. Once a data tag is
     * seen, the type stays data for the rest of the document, and ending in that state selects
     * widget mode. Returns false on a parse error, on an empty result, or when the first map's
     * area cannot be resolved.
     */
    @Override
    protected boolean readStream(InputStream stream) {
        boolean result = true;
        
        // Holds the last code text seen; it shadows the field, applies to every later item until
        // replaced, and is passed to saveResults, where it becomes the AREA_CODE of comment rows.
        String area = null;
        // Last name text, copied into each later item as its area name until replaced.
        String name = null;
        String value;
        String tag = null;
        String allocation = null;
        SparseArray<HashMap<String, String>> values;
        values = new SparseArray<HashMap<String, String>>();
        HashMap<String, String> element = new HashMap<String, String>();

        XmlPullParser xpp = Xml.newPullParser();
        try {
            int count = 0;
            xpp.setInput(stream, "UTF-8");
            // Moves to the first start tag, so the loop begins at the root element.
            xpp.nextTag();

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Tag names are lower-cased before matching, so the switches below accept
                        // any capitalisation.
                        tag = xpp.getName().toLowerCase(Locale.getDefault());
                        if(TextUtils.equals(allocation, "data") == false) {
                            switch (tag) {
                                case "weekly":
                                    allocation = "WEEKLY";
                                    break;
                                case "point":
                                    allocation = "POINT";
                                    break;
                                case "comment":
                                    allocation = "COMMENT";
                                    break;
                                case "data":
                                    allocation = "data";
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        value = xpp.getText();
                        // Whitespace-only text between elements is ignored, so indentation does
                        // not overwrite stored values.
                        if (value.trim().length() != 0) {
                            // tag holds the name of the most recent start or end tag
                            switch (tag) {
                                case "code":
                                    area = value;
                                    break;
                                case "day":
                                    element.put("day", value);
                                    break;
                                case "weather":
                                    element.put("weather", value);
                                    break;
                                case "weather_desc":
                                    element.put("weather_desc", value);
                                    break;
                                case "tempmax":
                                    element.put("tempmax", value);
                                    break;
                                case "tempmin":
                                    element.put("tempmin", value);
                                    break;
                                case "pop":
                                    element.put("pop", value);
                                    break;
                                case "hour":
                                    element.put("hour", value);
                                    break;
                                case "temp":
                                    element.put("temp", value);
                                    break;
                                case "rain":
                                    element.put("rain", value);
                                    break;
                                case "name":
                                    name = value;
                                    break;
                                case "text":
                                    element.put("text", value);
                                    break;
                                case "last":
                                    // A last value is kept only inside a comment section, where
                                    // insertComment parses it as the comment time.
                                    if ("COMMENT".equals(allocation))
                                        element.put("last", value);
                                    break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = xpp.getName().toLowerCase(Locale.getDefault());
                        switch (tag) {
                            // Each item end copies the collected fields plus type, name and code,
                            // then clears the map for the next item; the clone is needed because
                            // the same map object is reused.
                            case "item":
                                element.put("type", allocation);
                                if (name != null) {
                                    element.put("area", name);
                                }
                                if (area != null) {
                                    element.put("code", area);
                                }
                                values.put(count, (HashMap<String, String>) element.clone());
                                element.clear();
                                count++;
                                break;
                            // A comment end stores the fields gathered so far as one more entry.
                            // After that, the type returns to null unless data mode is active.
                            case "comment":
                                element.put("type", allocation);
                                values.put(count, (HashMap<String, String>) element.clone());
                                count += 1;
                                if(TextUtils.equals(allocation, "data")) {
                                    allocation = "data";
                                } else {
                                    allocation = null;
                                }
                                break;
                            case "point":
                            case "weekly":
                                // Leaving a point or weekly section resets the type, except in
                                // data mode, which lasts until the document ends.
                                if(TextUtils.equals(allocation, "data")) {
                                    allocation = "data";
                                } else {
                                    allocation = null;
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        }

        if (values.size() == 0) {
            Logger2.error(getName(), "response has no data");
            return false;
        }

        // The first map decides the area name for the whole batch.
        String areaName;
        if(TextUtils.equals(allocation, "data"))
            areaName = "NotSet";
        else
            areaName = resolveArea(values.get(0));
        if(areaName == null) {
            Logger2.debug("WniWeatherDownloadContents", "areaName is null");
            result = false;
        } else {
            saveResults(area, areaName, values);
        }
        return result;
    }

    /**
     * When getSkipped is true, the header carries today's access count plus one; for example, two
     * logged accesses today give partialMode-count(3). Otherwise the inherited header is used.
     */
    @Override
    protected String getAuthHeader() {
        if (getSkipped()) {
            Calendar today = DateUtils.clearTimeOfDay(Calendar.getInstance());
            int penalty = AccessLog.countToday(getContext(), getName(), today.getTime());
            return "partialMode-count(" + (penalty + 1) + ")";
        } else {
            return super.getAuthHeader();
        }
    }

    /**
     * Widget mode empties the whole widget table. Otherwise, for this area name, it removes point
     * rows before today's local midnight, every weekly row from the WeatherNews source, and every
     * comment for the current character.
     */
    protected void deleteOldData( String areaName ) {
        if( areaName.equals("NotSet") ) {
            getContentResolver().delete(Weather.URI_WIDGET, null, null);
        } else {
            // Today at 00:00:00.000 local time: a point row at 23:00 yesterday is deleted, while
            // one at 01:00 today stays.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(System.currentTimeMillis());
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);

            getContentResolver().delete(
                    Weather.URI_POINT,
                    "AREA" + "=? and "
                            + "TIMEMILLIS"
                            + "<?",
                    new String[]{areaName, Long.toString(time.getTimeInMillis())});

            getContentResolver().delete(
                    Weather.URI_WEEKLY,
                    "(" + "AREA"
                            + "=? and "
                            + "SOURCE"
                            + "=?)",
                    new String[]{areaName, "WeatherNews"});

            getContentResolver().delete(
                    Weather.URI_COMMENT,
                    "(" + "AREA"
                            + "=? and "
                            + "CHARACTER"
                            + "=?)",
                    new String[]{areaName, character});
        }
    }

    /**
     * Finds point rows at or before 72 hours ago and runs deleteOldData for each row's area, which
     * also removes that area's weekly and comment rows. An area listed by several rows is
     * processed once per row.
     */
    protected void deleteExpiredPoints() {
        long time = System.currentTimeMillis();
        final String TARGET_COL = "AREA";
        // 72 hours
        time -= 259200000L;
        String where = "TIMEMILLIS" + "<=" + time;

        Cursor cursor = getContentResolver().query(Weather.URI_POINT,
                                        new String[]{TARGET_COL},
                                        where,
                                        null,
                                        null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    String area = cursor.getString(cursor.getColumnIndex(TARGET_COL));
                    deleteOldData(area);
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
    }
}
