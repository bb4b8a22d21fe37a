/*
 * Picks the content provider authority and MIME types shared by the landmark table classes, whose
 * getUri methods build URIs from getAuthority. The internal authority is used in test mode, on the
 * Lite edition, or when the internal provider returns at least one version row; otherwise the base
 * authority is used. The MIME type getters work out their value once and keep it in static fields.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

import app.device2.DebugFlags;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public abstract class Landmarks {
    private static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.landmark";
    private static String sAuthority = null;
    // LiteEdition用
    public static final String AUTHORITY_INTERNAL = AUTHORITY + ".internal";
    private static final String EXT_INTERNAL = ".internal";

    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.emopar.landmark";
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.emopar.landmark";
    private static String sContentType = null;
    private static String sContentItemType = null;

    // LiteEdition用
    public static final String CONTENT_TYPE_INTERNAL = CONTENT_TYPE + EXT_INTERNAL;

    /**
     * 使用するプロバイダのAUTHORITYを返す
     * 
     * @return テストモード、Lite上、または内蔵データベースが有る場合：AUTHORITY_INTERNAL, それ以外：AUTHORITY
     */
    public static String getAuthority(Context ctx) {
        // The checks short-circuit, so the provider query in checkInternalDB runs only outside
        // test mode and the Lite edition; its result isn't cached, so every getUri call there
        // repeats the query.
        if (DebugFlags.isTestMode() || EditionUtility.isLiteEdition(ctx) || checkInternalDB(ctx)) {
            return AUTHORITY_INTERNAL;
        } else {
            return AUTHORITY;
        }
    }

    private static boolean checkInternalDB(Context ctx) {
        // With no context there is nothing to query with, so the internal authority is chosen.
        if (ctx == null) {
            return true;
        }

        // 内蔵データベースに検索を行う
        Uri uri = Uri.parse("content://" + AUTHORITY_INTERNAL + "/version");
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(uri, new String[] {"VERSION"}, null, null, null);

        // A null cursor or an empty one means no internal data and the base authority; the cursor
        // is closed on both paths that received one.
        if (c != null) {

            if (c.moveToFirst() == false) {
                // 内蔵データベースから検索が出来なかった場合

                c.close();
                return false;
            }

            // 内蔵データベースから検索が出来た場合

            c.close();
            return true;
        }

        return false;
    }


    /**
     * 内蔵データベースのAUTHORITYを返す
     * 
     * @return AUTHORITY_INTERNAL
     */
    public static String getInternalAuthority() {
        return AUTHORITY_INTERNAL;
    }

    /**
     * LiteEdtion用
     * 
     * @return Lite上：CONTENT_TYPE_INTERNAL, それ以外：CONTENT_TYPE
     */
    public static String getContentType(Context ctx) {
        // The first caller's context fixes the value for the rest of the process; later ctx
        // arguments are ignored, and the same holds for getContentItemType.
        if (sContentType == null) {
            sContentType = CONTENT_TYPE;
            if (EditionUtility.isLiteEdition(ctx)) {
                sContentType += EXT_INTERNAL;
            }
        }
        return sContentType;
    }

    /**
     * LiteEdtion用
     * 
     * @return Lite上：CONTENT_ITEM_TYPE + EXT_INTERNAL, それ以外：CONTENT_ITEM_TYPE
     */
    public static String getContentItemType(Context ctx) {
        if (sContentItemType == null) {
            sContentItemType = CONTENT_ITEM_TYPE;
            if (EditionUtility.isLiteEdition(ctx)) {
                sContentItemType += EXT_INTERNAL;
            }
        }
        return sContentItemType;
    }
}
