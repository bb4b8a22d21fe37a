package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import app.citycode.CityCodeExplorer;
import app.device2.Logger2;

import jp.co.welrirel.android.environment.db.contact.Homes;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * Static helpers over the Homes provider. TYPEID 1 is read as home, 2 as office and 3 as the
 * speakable place. Distance helpers return -1 or null when a location or record is missing.
 */
public abstract class HomesDao {

    /**
     * Check if the stored in-home flag is set or the last location is near the speakable place
     * @param context Application context
     * @return True if user is near home or the speakable place
     */
    public static boolean isNearAnyHome(Context context) {
        // The flag check runs first. The speakable-place distance query runs only when the flag is
        // false or there is no last location.
        return isNearHomeWithFlag(context) || isNearSpeakablePlace(context);
    }

    /**
     * Read the stored in-office flag
     * @param context Application context
     * @return The in-office flag, or false if there is no last location
     */
    public static boolean isOfficeInOutEnabled(Context context) {
        // The flag is reported only when a last location exists, although the location itself is
        // never compared with the office.
        Location lastKnown = LocationDb.getLastLocation(context);
        if (lastKnown == null) {
            return false;
        }
        return SharedDataStore.getBoolean(context, "HomeInOutKeyInOffice", false);
    }

    /**
     * Check if location is within 250m of office
     * @param context Application context
     * @param currentLocation Current user position
     * @return True if within 250m radius
     */
    public static boolean isWithin250mOfOffice(Context context, Location currentLocation) {
        return isWithinOfficeRange(context, currentLocation, 250f);
    }

    /**
     * Check if location is within specified distance of office
     * @param context Application context
     * @param currentLocation Current user position
     * @param radiusMeters Maximum allowed distance
     * @return True if within specified radius
     */
    public static boolean isWithinOfficeRange(Context context, Location currentLocation, float radiusMeters) {
        float[] distanceData = getOfficeDistanceInfo(context, currentLocation);
        // The bound is inclusive, and a negative radius always yields false. A missing office or
        // reference location gives null, and so false.
        return distanceData != null && radiusMeters >= 0 && distanceData[0] <= radiusMeters;
    }

    /**
     * Check if near speakable place using last known location
     * @param context Application context
     * @return True if near speakable place
     */
    public static boolean isNearSpeakablePlace(Context context) {
        Location lastKnown = LocationDb.getLastLocation(context);
        if (lastKnown == null) {
            return false;
        }
        return isWithin100mOfSpeakablePlace(context, lastKnown);
    }

    /**
     * Check if location is within 100m of speakable place
     * @param context Application context
     * @param currentLocation Current user position
     * @return True if within 100m radius
     */
    public static boolean isWithin100mOfSpeakablePlace(Context context, Location currentLocation) {
        return isWithinSpeakableRange(context, currentLocation, 100f);
    }

    /**
     * Check if location is within specified distance of speakable place
     * @param context Application context
     * @param currentLocation Current user position
     * @param radiusMeters Maximum allowed distance
     * @return True if within specified radius
     */
    public static boolean isWithinSpeakableRange(Context context, Location currentLocation, float radiusMeters) {
        float distance = getSpeakablePlaceDistance(context, currentLocation);
        // The distance >= 0 test filters out the -1 returned when no location or record exists.
        return distance >= 0 && radiusMeters >= 0 && distance <= radiusMeters;
    }

    /**
     * Check if prefecture code matches home or office prefecture
     * @param context Application context
     * @param prefCode Prefecture code to check
     * @return True if prefecture matches either home or office location
     */
    public static boolean isInHomePrefecture(Context context, String prefCode) {
        if (prefCode == null) {
            return false;
        }

        boolean result = false;
        CityCodeExplorer cityExplorer = CityCodeExplorer.getInstance(context);

        // Home uses the confirmed-first lookup without requiring confirmation, and the office is
        // the newest type-2 row. Either may be null, in which case the city lookup receives a null
        // location.
        LandmarkData home = getHomeRecord(context);
        LandmarkData office = getOfficeRecord(context);

        // Look up cities for both locations
        CityCodeData homeCity = cityExplorer.lookupCity(home != null ? home.getLocation() : null);
        CityCodeData officeCity = cityExplorer.lookupCity(office != null ? office.getLocation() : null);

        // Check if prefecture code matches either
        boolean homeMatches = homeCity != null && prefCode.equals(homeCity.getPrefCode());
        // A match on either prefecture is enough. A null code from the lookup never matches,
        // because prefCode is non-null here.
        boolean officeMatches = officeCity != null && prefCode.equals(officeCity.getPrefCode());

        if (homeMatches || officeMatches) {
            result = true;
        }

        return result;
    }

    /**
     * Remove unconfirmed office records from database
     * @param context Application context
     */
    public static void deleteUnconfirmedHomes(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Removes only unconfirmed rows of type 2, the type read by getOfficeRecord. Confirmed
        // office rows and rows of other types stay.
        String whereClause = "TYPEID=? and CONFIRMED=?";
        String[] params = {Integer.toString(2), "0"};
        resolver.delete(Homes.URI, whereClause, params);
    }

    /**
     * Delete all records of specified type
     * @param context Application context
     * @param typeId Type ID to delete
     */
    public static void deleteHomesByType(Context context, int typeId) {
        // A null context is ignored rather than throwing.
        if (context == null) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        final String whereClause = "TYPEID = ?";
        final String[] params = { String.valueOf(typeId) };
        resolver.delete(Homes.URI, whereClause, params);
    }

    /**
     * Check whether the in-home flag has been stored
     * @param context Application context
     * @return True if the in-home flag exists
     */
    public static boolean isInHomeEnabled(Context context) {
        // Tests only that the key exists, so a stored false still makes this true.
        // isNearHomeWithFlag reads the value instead.
        return SharedDataStore.containsKey(context, "HomeInOutKeyInHome");
    }

    /**
     * Get the latest home location, preferring confirmed records
     * @param context Application context
     * @return Home landmark data
     */
    public static LandmarkHomeData getHomeRecord(Context context) {
        // Type 1 with confirmed rows sorted first: this is the newest confirmed home if one
        // exists, otherwise the newest unconfirmed one.
        return queryHomeRecord(context, 1, true);
    }

    /**
     * Get the office location
     * @param context Application context
     * @return Office landmark data
     */
    public static LandmarkHomeData getOfficeRecord(Context context) {
        // There is no confirmed preference: the office is always the newest type-2 row, confirmed
        // or not.
        return queryHomeRecord(context, 2, false);
    }

    /**
     * Get the speakable place location, preferring confirmed records
     * @param context Application context
     * @return Speakable place landmark data
     */
    public static LandmarkHomeData getSpeakablePlaceRecord(Context context) {
        return queryHomeRecord(context, 3, true);
    }

    /**
     * Calculate distance and direction from a reference location to home
     * @param context Application context
     * @param referenceLocation Reference point for calculation
     * @param requireConfirmed Whether home must be confirmed
     * @return Array containing [distance, initial bearing, final bearing] or null if unavailable
     */
    public static float[] getHomeDistanceInfo(Context context, Location referenceLocation, boolean requireConfirmed) {
        // The result follows Location.distanceBetween: [0] is the distance in meters, [1] the
        // initial bearing and [2] the final bearing, both in degrees.
        if (referenceLocation == null) {
            return null;
        }

        LandmarkHomeData home = getHomeRecord(context);
        if (home == null) {
            return null;
        }

        // Because confirmed rows sort first, this returns null only when no confirmed home row
        // exists at all.
        if (requireConfirmed && !home.isConfirmed()) {
            return null;
        }

        Location homeCoords = home.getLocation();
        float[] result = new float[3];
        Location.distanceBetween(
            referenceLocation.getLatitude(),
            referenceLocation.getLongitude(),
            homeCoords.getLatitude(),
            homeCoords.getLongitude(),
            result
        );
        return result;
    }

    /**
     * Calculate distance and direction from a reference location to office
     * @param context Application context
     * @param referenceLocation Reference point for calculation
     * @return Array containing [distance, initial bearing, final bearing] or null if unavailable
     */
    public static float[] getOfficeDistanceInfo(Context context, Location referenceLocation) {
        if (referenceLocation == null) {
            return null;
        }

        LandmarkData office = getOfficeRecord(context);
        if (office == null) {
            return null;
        }

        Location officeCoords = office.getLocation();
        float[] result = new float[3];
        Location.distanceBetween(
            referenceLocation.getLatitude(),
            referenceLocation.getLongitude(),
            officeCoords.getLatitude(),
            officeCoords.getLongitude(),
            result
        );
        return result;
    }

    /**
     * Calculate distance and direction from a reference location to speakable place
     * @param context Application context
     * @param referenceLocation Reference point for calculation
     * @return Array containing [distance, initial bearing, final bearing] or null if unavailable
     */
    public static float[] getSpeakablePlaceDistanceInfo(Context context, Location referenceLocation) {
        if (referenceLocation == null) {
            return null;
        }

        LandmarkData speakablePlace = getSpeakablePlaceRecord(context);
        if (speakablePlace == null) {
            Logger2.debug("HomesDao", "getDistanceAndAngleFromSpeakablePlace: Speakable place is null");
            return null;
        }

        Location placeCoords = speakablePlace.getLocation();
        float[] result = new float[3];
        Location.distanceBetween(
            referenceLocation.getLatitude(),
            referenceLocation.getLongitude(),
            placeCoords.getLatitude(),
            placeCoords.getLongitude(),
            result
        );
        Logger2.debug("HomesDao", "getDistanceAndAngleFromSpeakablePlace: " + result[0]);
        return result;
    }

    /**
     * Get distance from current location to confirmed home
     * @param context Application context
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getCurrentHomeDistance(Context context) {
        // -1 covers three cases: no last location, no home record, or no confirmed home.
        Location currentPos = LocationDb.getLastLocation(context);
        float[] distanceInfo = getHomeDistanceInfo(context, currentPos, true);
        return distanceInfo == null ? -1 : distanceInfo[0];
    }

    /**
     * Get distance from specified location to confirmed home
     * @param context Application context
     * @param referenceLocation Reference point
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getConfirmedHomeDistance(Context context, Location referenceLocation) {
        float[] distanceInfo = getHomeDistanceInfo(context, referenceLocation, true);
        return distanceInfo == null ? -1 : distanceInfo[0];
    }

    /**
     * Get distance from specified location to home (confirmed or not)
     * @param context Application context
     * @param referenceLocation Reference point
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getHomeDistance(Context context, Location referenceLocation) {
        float[] distanceInfo = getHomeDistanceInfo(context, referenceLocation, false);
        return distanceInfo == null ? -1 : distanceInfo[0];
    }

    /**
     * Get distance from current location to office
     * @param context Application context
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getCurrentOfficeDistance(Context context) {
        Location currentPos = LocationDb.getLastLocation(context);
        return getOfficeDistance(context, currentPos);
    }

    /**
     * Get distance from specified location to office
     * @param context Application context
     * @param referenceLocation Reference point
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getOfficeDistance(Context context, Location referenceLocation) {
        float[] distanceInfo = getOfficeDistanceInfo(context, referenceLocation);
        return distanceInfo == null ? -1 : distanceInfo[0];
    }

    /**
     * Get distance from specified location to speakable place
     * @param context Application context
     * @param referenceLocation Reference point
     * @return Distance in meters, or -1 if unavailable
     */
    public static float getSpeakablePlaceDistance(Context context, Location referenceLocation) {
        float[] distanceInfo = getSpeakablePlaceDistanceInfo(context, referenceLocation);
        return distanceInfo == null ? -1 : distanceInfo[0];
    }

    /**
     * Query database for home-related records
     * @param context Application context
     * @param typeId Type filter (null for all types)
     * @param confirmedFirst Whether to prioritize confirmed records
     * @return Landmark home data or null if not found
     */
    public static LandmarkHomeData queryHomeRecord(Context context, Integer typeId, boolean confirmedFirst) {
        final ContentResolver resolver = context.getContentResolver();

        String whereClause = null;
        String[] params = null;
        // A null typeId leaves the selection empty so that every type is considered;
        // getLatestHomeRecord relies on this.
        if (typeId != null) {
            whereClause = "TYPEID =? ";
            params = new String[]{ typeId.toString() };
        }

        // Builds for example "CONFIRMED desc,_id desc limit 1". With rows _id 5 (unconfirmed) and
        // _id 3 (confirmed), confirmedFirst picks 3; otherwise 5 is picked.
        String sortOrder = "";
        if (confirmedFirst) {
            sortOrder += "CONFIRMED desc" + ",";
        }
        // The row limit is carried in the sort order text. Either way, only the first row is read
        // here.
        sortOrder += "_id desc" + " limit 1";

        Cursor cursor = resolver.query(Homes.URI, null, whereClause, params, sortOrder);
        if (cursor == null) {
            return null;
        }
        // Every early return after a successful query closes the cursor first.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst() == false) {
            cursor.close();
            return null;
        }

        double lat = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
        double lng = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        int homeType = cursor.getInt(cursor.getColumnIndex("TYPEID"));
        int confirmed = cursor.getInt(cursor.getColumnIndex("CONFIRMED"));
        // All columns are read into locals before the cursor is closed.
        cursor.close();

        return LandmarkHomeData.createFromDbData(lat, lng, homeType, timestamp, confirmed);
    }

    /**
     * Determine prefecture code from home location
     * @param context Application context
     * @return Prefecture code string or null if unavailable
     */
    public static String getHomePrefCode(Context context) {
        LandmarkData home = getHomeRecord(context);
        if (home != null) {
            Location homeCoords = home.getLocation();
            CityCodeExplorer explorer = CityCodeExplorer.getInstance(context);
            // Unlike isInHomePrefecture, this uses lookupCityOrNull, and only after a home record
            // is known to exist.
            CityCodeData city = explorer.lookupCityOrNull(homeCoords);
            if (city != null) {
                return city.getPrefCode();
            }
        }
        return null;
    }

    /**
     * Get the most recent home record regardless of type or confirmation status
     * @param context Application context
     * @return Latest landmark home data
     */
    public static LandmarkHomeData getLatestHomeRecord(Context context) {
        return queryHomeRecord(context, null, false);
    }

    /**
     * Insert a new home/office/place record
     * @param context Application context
     * @param timestamp Record timestamp
     * @param lat Latitude
     * @param lng Longitude
     * @param type Location type ID
     * @param confirmed Confirmation status
     */
    public static void insertHome(Context context, long timestamp, double lat, double lng, int type, int confirmed) {
        // A null context is dropped silently and nothing is inserted. Queries treat CONFIRMED 0 as
        // unconfirmed and sort larger CONFIRMED values first.
        if (context == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", Long.valueOf(timestamp));
        values.put("LATITUDE", Double.valueOf(lat));
        values.put("LONGITUDE", Double.valueOf(lng));
        values.put("TYPEID", Integer.valueOf(type));
        values.put("CONFIRMED", Integer.valueOf(confirmed));

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(Homes.URI, values);
    }

    /**
     * Check if user is currently in home area based on preference flag
     * @param context Application context
     * @return True if the stored in-home flag is set
     */
    public static boolean isNearHomeWithFlag(Context context) {
        // Only the stored flag decides the result. The last location just gates it, and its
        // coordinates are not compared with the home.
        final Location lastKnown = LocationDb.getLastLocation(context);
        if (lastKnown == null) {
            Logger2.debug("HomesDao", "isNearHome: Location is null");
            return false;
        }
        Logger2.debug("HomesDao", "isNearHome: Home status is " + SharedDataStore.getBoolean(context, "HomeInOutKeyInHome", false));
        return SharedDataStore.getBoolean(context, "HomeInOutKeyInHome", false);
    }

    /**
     * Check if location is within 100m of home
     * @param context Application context
     * @param currentLocation Current user position
     * @return True if within 100m radius
     */
    public static boolean isWithin100mOfHome(Context context, Location currentLocation) {
        return isWithinHomeRange(context, currentLocation, 100f);
    }

    /**
     * Check if location is within specified distance of home
     * @param context Application context
     * @param currentLocation Current user position
     * @param radiusMeters Maximum allowed distance
     * @return True if within specified radius
     */
    public static boolean isWithinHomeRange(Context context, Location currentLocation, float radiusMeters) {
        // Uses the home whether or not it is confirmed, unlike getConfirmedHomeDistance.
        float[] distanceData = getHomeDistanceInfo(context, currentLocation, false);
        return distanceData != null && radiusMeters >= 0 && distanceData[0] <= radiusMeters;
    }

    /**
     * Check if near home (100m) or office (250m)
     * @param context Application context
     * @param currentLocation Current user position
     * @return True if near either location
     */
    public static boolean isNearHomeOrSpeakable(Context context, Location currentLocation) {
        // Checks the home within 100 m and the office (type 2) within 250 m. The speakable place
        // record is not read here.
        return isWithinHomeOrSpeakableRange(context, currentLocation, 100f, 250f);
    }

    /**
     * Check if location is within specified distance of home or office
     * @param context Application context
     * @param currentLocation Current user position
     * @param radiusMeters Maximum allowed distance
     * @return True if within specified radius of either location
     */
    public static boolean isWithinRadiusOfHomeOrSpeakable(Context context, Location currentLocation, float radiusMeters) {
        return isWithinHomeOrSpeakableRange(context, currentLocation, radiusMeters, radiusMeters);
    }

    /**
     * Check if location is within specified ranges of home or office
     * @param context Application context
     * @param currentLocation Current user position
     * @param homeRadius Maximum distance from home
     * @param speakableRadius Maximum distance from office
     * @return True if within specified radius of either location
     */
    public static boolean isWithinHomeOrSpeakableRange(Context context, Location currentLocation, float homeRadius, float speakableRadius) {
        // The second radius is applied to the office record.
        return isWithinHomeRange(context, currentLocation, homeRadius) || isWithinOfficeRange(context, currentLocation, speakableRadius);
    }

    /**
     * Check if location is near any predefined place (home, office, or speakable place)
     * @param context Application context
     * @param currentLocation Current user position
     * @return True if near any known location
     */
    public static boolean isNearAnyPlace(Context context, Location currentLocation) {
        // The tests short-circuit in this order, and each issues its own provider query. A null
        // location gives false for all three.
        return isWithin100mOfHome(context, currentLocation)
            || isWithin250mOfOffice(context, currentLocation)
            || isWithin100mOfSpeakablePlace(context, currentLocation);
    }
}
