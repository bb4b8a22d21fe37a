/*
 * Picks the authority and MIME types for a weather-news content provider. Lite edition gets a
 * variant ending in ".internal", and getAuthority also switches to it in test mode. getAuthority
 * re-evaluates on every call. The two content-type getters compute once and cache in static
 * fields, so the context passed on the first call fixes the result for the rest of the process.
 * checkInternalDB probes the ".internal" provider for a version row.
 */
package jp.co.welrirel.android.environment.db.contact;

import app.device2.DebugFlags;
import app.device2.Logger2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * Abstract with only static members, so it cannot be instantiated and is used through its static
 * methods.
 */
public abstract class WeatherNews {

    /**
     * Appended to the authority or MIME type to form the internal variant.
     */
    private static final String EXT_INTERNAL = ".internal";
    private static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.weathernews";
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.weathernews";
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.emopar.weathernews";
    /**
     * A null cache field means the value has not been computed yet.
     */
    private static String sAuthority;
    private static String sContentType;
    private static String sContentItemType;

    /**
     * For a lite edition or test mode this gives
     * "jp.co.welrirel.android.emopar.provider.weathernews.internal"; otherwise it gives the plain
     * AUTHORITY.
     */
    public static String getAuthority(Context context) {

        if(DebugFlags.isTestMode() || EditionUtility.isLiteEdition(context)){
            return AUTHORITY + EXT_INTERNAL;
        } else {
            return AUTHORITY;
        }
    }

    /**
     * Returns the internal authority regardless of edition or test mode.
     */
    public static String getInternalAuthority() {
        return AUTHORITY + EXT_INTERNAL;
    }

    /**
     * Unlike getAuthority, test mode does not affect this result, and the cached value ignores any
     * later context.
     */
    public static String getContentType(Context context) {

        if(sContentType == null) {
            sContentType = CONTENT_TYPE;
            if(EditionUtility.isLiteEdition(context)) {
                sContentType += EXT_INTERNAL;
            }
        }
        return sContentType;
    }

    /**
     * Same caching as getContentType, applied to the single-item MIME type.
     */
    public static String getContentItemType(Context context) {

        if(sContentItemType == null) {
            sContentItemType = CONTENT_ITEM_TYPE;
            if(EditionUtility.isLiteEdition(context)) {
                sContentItemType += EXT_INTERNAL;
            }
        }
        return sContentItemType;
    }

    /**
     * Equals what getContentType returns for a lite edition.
     */
    public static final String CONTENT_TYPE_INTERNAL = CONTENT_TYPE + EXT_INTERNAL;
    public static final String AUTHORITY_INTERNAL = AUTHORITY + EXT_INTERNAL;

    /**
     * Returns true when context is null or when the internal provider yields a version row. It
     * returns false when the query gives null or an empty cursor.
     */
    private static boolean checkInternalDB(Context context) {

        if(context == null){
            Logger2.debug("WeatherNews", "Use Internal DB");
            return true;
        } else {
            // Built from the constants directly, so the probe always targets the internal
            // authority whatever getAuthority would return.
            Uri urlp = Uri.parse("content://" + AUTHORITY + EXT_INTERNAL + "/" + "version");
            Cursor cursor = context.getContentResolver().query(urlp, new String[]{"VERSION"}, null, null, null);
            if(cursor == null){
                Logger2.debug("WeatherNews", "Use InternalContent DB");
                return false;
            } else if(!cursor.moveToFirst()){
                cursor.close();
                Logger2.debug("WeatherNews", "Use InternalContent DB");
                return false;
            } else {
                cursor.close();
                Logger2.debug("WeatherNews", "Use Internal DB");
                return true;
            }
        }
    }
}
