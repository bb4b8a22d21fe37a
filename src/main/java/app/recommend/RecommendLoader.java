/*
 * Fetches a recommendation feed for a service, takes a description, a link and an image URL from
 * its RSS XML, stores the image in app files, and writes the three values as one provider row.
 * fetchRecommend runs the steps in order: getSourceUrl picks the URL, parseFeed fills the static
 * fields, saveImage downloads imageUrl and sets imagePath, and saveData writes those fields in a
 * provider transaction. Any failing step ends the run with -4. Success returns 0, but a nonzero
 * length reported by the request is returned first, before any parsing.
 */
package app.recommend;

import api.CertHttpClient;
import api.Logger2;
import api.ProviderUris;
import api.StreamData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse and download results live in static fields shared across calls. description and link are
 * cleared before each parse; the other fields keep their earlier values.
 */
public abstract class RecommendLoader {
    private static String description;

    private static String imagePath;

    /**
     * Holds the url attribute of the last enclosure start tag seen. A later enclosure overwrites
     * an earlier one.
     */
    private static String imageUrl;

    private static String link;

    /**
     * Reads every pull-parser event up to END_DOCUMENT, updating the static fields from matching
     * elements. Returns true only if the whole document is read without an XML or IO exception. A
     * null stream returns false and is not touched.
     */
    private static boolean parseFeed(InputStream istream) {
        XmlPullParser parser = Xml.newPullParser();
        boolean result = false;
        String curName = null;
        if (istream == null) {
            Logger2.debug("RecomendParser",
                    "paramParser : " + "istream is null");
        } else {
            try {
                parser.setInput(istream, "UTF-8");
                parser.nextTag();
                // The first tag must be rss; otherwise require throws and the parse returns false.
                parser.require(XmlPullParser.START_TAG, null, "rss");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // curName keeps the latest start-tag name, so every later TEXT event,
                        // including whitespace after an end tag, is matched against it.
                        // Lower-casing lets names such as LINK match.
                        curName = parser.getName().toLowerCase(Locale.JAPANESE);
                        if (curName.equals("enclosure")) {
                            imageUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        String text = parser.getText();
                        if (curName.equals("description")) {
                            // getDepth counts open elements with rss as 1, so only text in an
                            // element three levels inside rss is taken. A description directly
                            // inside a child of rss sits at depth 3 and is skipped.
                            if (parser.getDepth() == 4) {
                                description = text;
                            }
                        } else if (curName.equals("link")
                                && parser.getDepth() == 4) {
                            link = text;
                        }
                    }
                    eventType = parser.next();
                }
                // Reached only after END_DOCUMENT, so a truncated document throws and yields
                // false.
                result = true;
            } catch (XmlPullParserException e) {
                Logger2.logException("RecomendParser",
                        "paramParser : " + e.getClass().getName(), e);
                result = false;
            } catch (IOException e) {
                Logger2.logException("RecomendParser",
                        "paramParser : " + e.getClass().getName(), e);
                result = false;
            } finally {
                // The stream is closed on success and failure alike. A close error is only logged
                // and leaves the result unchanged.
                try {
                    istream.close();
                } catch (IOException e) {
                    Logger2.logException("RecomendParser",
                            "paramParser : " + e.getClass().getName(), e);
                }
            }
        }
        return result;
    }

    public static long fetchRecommend(String serviceId, String transactionId, Context context) {
        StreamData streamData = CertHttpClient.requestUrl(context, getSourceUrl(context, serviceId), transactionId);
        if (streamData.getLength() != 0L) {
            return streamData.getLength();
        }
        if (streamData.getStream() == null) {
            Logger2
                    .debug("RecomendParser",
                            "inputStream is null");
            return -4L;
        }
        // Without this, saveData's null check could pass on text left over from an earlier feed.
        description = null;
        link = null;
        if (!parseFeed(streamData.getStream())) {
            return -4L;
        }
        // Must run before saveData, which needs the imagePath this sets.
        if (!saveImage(context)) {
            return -4L;
        }
        return saveData(context);
    }

    /**
     * Copies the image at imageUrl into image/4/tmp under the files directory, then swaps it in as
     * recommend.png. The old image is held as backup so a failed rename can put it back. Returns
     * true only when the new file is in place.
     */
    private static boolean saveImage(Context context) {
        InputStream iStream = CertHttpClient.requestUrl(context,
                imageUrl, null).getStream();
        if (iStream == null) {
            Logger2.debug("RecomendParser",
                    "inputStream is null");
            return false;
        }
        String imageDir = context.getFilesDir() + "/image/4/";
        String tmpFullFilePath = imageDir + "tmp";
        String backupFullFilePath = imageDir + "backup";
        String recommFilePath = imageDir + "recommend.png";
        File tmpFile = new File(tmpFullFilePath);
        File backupFile = new File(backupFullFilePath);
        File recommFile = new File(recommFilePath);
        tmpFile.getParentFile().mkdirs();
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        OutputStream oStream;
        try {
            oStream = new FileOutputStream(tmpFile);
        } catch (FileNotFoundException e) {
            Logger2.logException("RecomendParser",
                    "getImageData : " + e.getClass().getName(), e);
            try {
                iStream.close();
            } catch (IOException ee) {
                Logger2.logException("RecomendParser", "getImageData : "
                        + e.getClass().getName(), ee);
            }
            return false;
        }
        // Copies in chunks of at most 4096 bytes until read returns -1. For example, a 10,000-byte
        // image read in full chunks is written as 4096, 4096 and 1808 bytes.
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int readCount = iStream.read(buffer);
                if (-1 == readCount) {
                    break;
                }
                oStream.write(buffer, 0, readCount);
            }
            // Both streams are closed before any rename, so the file moved into place is complete.
            iStream.close();
            oStream.close();
        } catch (IOException e) {
            Logger2.logException("RecomendParser", "getImageData : "
                    + e.getClass().getName(), e);
            try {
                iStream.close();
            } catch (IOException ee) {
                Logger2.logException("RecomendParser", "getImageData : "
                        + ee.getClass().getName(), ee);
            }
            try {
                oStream.close();
            } catch (IOException ee) {
                Logger2.logException("RecomendParser", "getImageData : "
                        + ee.getClass().getName(), ee);
            }
            return false;
        }
        // Keep the previous image as a backup until the new one is in place.
        if (backupFile.exists()) {
            backupFile.delete();
        }
        if (recommFile.exists()) {
            recommFile.renameTo(backupFile);
        }
        // Once the rename succeeds, the backup is dropped and imagePath points at the new file.
        if (tmpFile.renameTo(recommFile)) {
            backupFile.delete();
            imagePath = recommFilePath;
            return true;
        }
        // The rename failed, so any backed-up image goes back under its own name. The call returns
        // false and imagePath keeps its earlier value.
        if (backupFile.exists()) {
            backupFile.renameTo(recommFile);
        }
        return false;
    }

    /**
     * Returns a fixed feed URL when ProviderUris reports one particular authority. Otherwise it
     * returns the SRC column of the first schedule row whose SERVICE_ID matches. A null cursor or
     * no matching row gives null.
     */
    private static String getSourceUrl(Context context,
                                       String serviceId) {
        boolean isCheckProvider = ProviderUris.getAuthority().equals(
                "jp.co.welrirel.android.cdl.content.check.provider");
        String url = null;
        if (isCheckProvider) {
            url = "https://feeds.example/html/recommend/recommend.xml";
        } else {
            Cursor cursor = context.getContentResolver().query(
                    ProviderUris.scheduleUri,
                    new String[]{"SRC"}, "SERVICE_ID =?",
                    new String[]{serviceId}, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                url = cursor
                        .getString(cursor
                                .getColumnIndex("SRC"));
            }
            cursor.close();
        }
        return url;
    }

    /**
     * Replaces the recommend table's rows with the parsed description, image path and link inside
     * a provider transaction. Returns 0 after the commit, or -4 when a value is null or the write
     * throws SQLException.
     */
    private static long saveData(Context context) {
        // All three must be set. description and link are cleared before each parse.
        if (RecommendLoader.description != null && RecommendLoader.imagePath != null && RecommendLoader.link != null) {
            ContentResolver contentResolver;
            ContentValues contentValues;
            contentResolver = context.getContentResolver();
            contentValues = new ContentValues();
            contentValues.put("DESCRIPTION", RecommendLoader.description);
            contentValues.put("IMAGE", RecommendLoader.imagePath);
            contentValues.put("LINK", RecommendLoader.link);

            // Inserts on the transaction URIs begin, roll back and commit the provider transaction.
            contentResolver.insert(ProviderUris.transactionUri, null);
            try {
                Uri uri = ProviderUris.recommendUri;
                // Deleting earlier rows first keeps old recommendations from piling up next to the
                // new one.
                contentResolver.delete(uri, null, null);
                contentResolver.insert(uri, contentValues);
            } catch (SQLException e) {
                Logger2.logException("RecomendParser",
                        "saveData : " + e.getClass().getName(), e);
                // Rolls back so the delete is undone along with the failed insert.
                contentResolver.insert(ProviderUris.rollbackUri, null);
                return -4L;
            }
            // Commits only after both the delete and the insert have succeeded.
            contentResolver.insert(ProviderUris.commitUri, null);
            return 0L;
        }
        Logger2.debug("RecomendParser",
                "Some Contents are null");
        return -4L;
    }
}
