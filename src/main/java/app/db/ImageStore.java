/*
 * Tracks image files in the ContentsImage provider. Each row has an id built from category and
 * event id, a category, a file path and an expiry time. addImage inserts a row, and
 * hasImageInCategory and getImageFileNameByCategory find it again through the same derived id.
 * getExpiredImageIds lists rows whose expiry has passed; their ids can then be given to
 * getImageFileName and deleteImage.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.ContentsImage;

public abstract class ImageStore {

    public static void addImage(Context context, String eventId, String category, String filePath, long timeLimit) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("ID", buildImageId(eventId, category));
        values.put("CATEGORY", category);
        values.put("FILE_NAME", filePath);
        values.put("TIME_LIMIT", timeLimit);
        contentResolver.insert(ContentsImage.URI_IMAGE, values);
    }

    /**
     * Joins category, an underscore and the event id; for example "banner" and "42" give
     * "banner_42".
     */
    private static String buildImageId(String eventId, String category) {
        return category + "_" + eventId;
    }

    /**
     * True when at least one row has the derived id; false when there is no match or the provider
     * returns no cursor.
     */
    public static boolean hasImageInCategory(Context context, String eventId, String category) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(ContentsImage.URI_IMAGE, new String[]{"CATEGORY"}, "ID = ?", new String[]{buildImageId(eventId, category)}, null);
        if (query == null) {
            return false;
        }
        boolean ret = query.moveToFirst();
        query.close();
        return ret;
    }

    /**
     * Looks for an exact FILE_NAME match; false when there is no row or no cursor.
     */
    public static boolean hasImageFile(Context context, String filePath) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(ContentsImage.URI_IMAGE, new String[]{"ID"}, "FILE_NAME = ?", new String[]{filePath}, null);
        if (query == null) {
            return false;
        }
        boolean ret = query.moveToFirst();
        query.close();
        return ret;
    }

    /**
     * The comparison is strict, so a row whose TIME_LIMIT equals timeNow is not yet returned. Ids
     * come in the provider's order, and the list is empty when there is no cursor.
     */
    public static List getExpiredImageIds(Context context, long timeNow) {
        List<String> ids = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(ContentsImage.URI_IMAGE, new String[]{"ID"}, "TIME_LIMIT < ?", new String[]{String.valueOf(timeNow)}, null);
        if (query == null) {
            return ids;
        }
        while (query.moveToNext()) {
            ids.add(query.getString(0));
        }
        query.close();
        return ids;
    }

    /**
     * Returns the FILE_NAME of the first row with that id, or null when there is no row or no
     * cursor.
     */
    public static String getImageFileName(Context context, String imageId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(ContentsImage.URI_IMAGE, new String[]{"FILE_NAME"}, "ID = ?", new String[]{imageId}, null);
        if (query == null) {
            return null;
        }
        String fileName = null;
        if (query.moveToFirst()) {
            fileName = query.getString(0);
        }
        query.close();
        return fileName;
    }

    public static String getImageFileNameByCategory(Context context, String eventId, String category) {
        return getImageFileName(context, buildImageId(eventId, category));
    }

    /**
     * Removes every provider row with this id; this method does not touch the image file itself.
     */
    public static void deleteImage(Context context, String imageId) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(ContentsImage.URI_IMAGE, "ID =? ", new String[]{imageId});
    }
}
