/*
 * Reads the single ad to show for a device from the advertisement content provider, and purges
 * expired ads first. getAdvertisement always calls deleteExpiredAdvertisements before its own
 * query. It then takes the active ad with the latest start date and fills either notification
 * fields (type 0) or character speech fields (type 1), the latter from a second query. Expired ads
 * are deleted between an insert to the transaction URI and an insert to the commit or rollback
 * URI, together with their character rows and icon files.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;

import app.device2.Logger2;
import jp.co.welrirel.android.environment.db.contact.Advertisement;
import jp.co.welrirel.android.environment.db.data.AdvertisementContent;

public abstract class AdvertisementDao {
  
  /**
   * Deletes every ad whose ENDDATE is at or before currentTime. The transaction URI is hit after
   * the query and before any delete. The commit URI is hit when the cursor is null or every row is
   * done, while an SQLException sends rollback instead and returns without commit. Each ad's
   * character row is deleted by the same ID, and its ICON column is treated as a local file path.
   */
  private static void deleteExpiredAdvertisements(Context ctx, long currentTime) {
    String[] columns = { "ID", "ICON" };
    String[] selectionArgs = { Long.toString(currentTime) };
    ContentResolver resolver = ctx.getContentResolver();
    Cursor cursor = resolver.query(Advertisement.URI_ADVERTISEMENT, columns, "ENDDATE <= ?", selectionArgs, null);
    resolver.insert(Advertisement.URI_TRANSACTION, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          String[] whereArgs = { cursor.getString(0) };
          resolver.delete(Advertisement.URI_ADVERTISEMENT, "ID = ?", whereArgs);
          resolver.delete(Advertisement.URI_CHARACTER, "ID = ?", whereArgs);
          String iconFile = cursor.getString(1);
          if (iconFile != null) {
            File file = new File(iconFile);
            if (file.exists()) {
              file.delete();
            }
          }
        }
      } catch (SQLException e) {
        Logger2.errorWithTrace("AdvertisementDao", e.getClass().getName(), e);
        resolver.insert(Advertisement.URI_ROLLBACK, null);
        cursor.close();
        return;
      }
      cursor.close();
    }
    resolver.insert(Advertisement.URI_COMMIT, null);
  }

  public static AdvertisementContent getAdvertisement(Context ctx, String device, String character, long currentTime) {
    Cursor advertisementsCursor;
    long startDate;

    long endDate;

    int exposureLimit;

    long interval;

    String link;

    int type;

    String charaSpeak;

    String charaDisp;

    String notification;

    String icon;

    Logger2.debug("AdvertisementDao", "model = " + device + ", chara = " + character);

    // delete expired content
    deleteExpiredAdvertisements(ctx, currentTime);

    // query all valid advertisements
    String[] selectionArgs = { Long.toString(currentTime), Long.toString(currentTime), device };
    // Ads with ENDDATE equal to currentTime were just deleted, so the ENDDATE >= ? test in
    // practice keeps only ads ending after now. STARTDATE DESC makes the first row the most
    // recently started active ad: of ads started at 100 and 200, both active at 250, the one from
    // 200 wins.
    advertisementsCursor = ctx.getContentResolver()
        .query(Advertisement.URI_ADVERTISEMENT, null, "STARTDATE <= ? and ENDDATE >= ? and DEVICE =?", selectionArgs, "STARTDATE DESC");
    
    if (advertisementsCursor == null) {
      return null;
    }
    
    // choose first row
    if (advertisementsCursor.moveToFirst()) {
      startDate = advertisementsCursor.getLong(advertisementsCursor.getColumnIndex("STARTDATE"));
      endDate = advertisementsCursor.getLong(advertisementsCursor.getColumnIndex("ENDDATE"));
      exposureLimit = advertisementsCursor.getInt(advertisementsCursor.getColumnIndex("EXPOSURE_LIMIT"));
      interval = advertisementsCursor.getLong(advertisementsCursor.getColumnIndex("INTERVAL"));
      link = advertisementsCursor.getString(advertisementsCursor.getColumnIndex("LINK"));
      type = advertisementsCursor.getInt(advertisementsCursor.getColumnIndex("TYPE"));
    } else {
      link = null;
      startDate = 0L;
      endDate = 0L;
      interval = 0L;
      exposureLimit = 0;
      // Type -1 marks that no ad is active; it falls to the final else, which closes the cursor
      // and returns null.
      type = -1;
    }
    
    // load advertisement content depending on type
    if (type == 0) {
      charaSpeak = null;
      charaDisp = null;
      notification = advertisementsCursor.getString(advertisementsCursor.getColumnIndex("NOTIFICATION"));
      icon = advertisementsCursor.getString(advertisementsCursor.getColumnIndex("ICON"));
    } else if (type == 1) {
      String[] characterSelectionArgs = { device, character };
      // The character row is looked up by device and character name, not by the chosen ad's ID; if
      // no row matches, null is returned even though an ad is active.
      Cursor characterCursor = ctx.getContentResolver()
          .query(Advertisement.URI_CHARACTER, null, "DEVICE =? and CHARA_NAME =?", characterSelectionArgs, null);
      if (characterCursor == null) {
        advertisementsCursor.close();
        return null;
      }
      if (!characterCursor.moveToFirst()) {
        advertisementsCursor.close();
        characterCursor.close();
        return null;
      }
      charaSpeak = characterCursor.getString(characterCursor.getColumnIndex("CHARA_SPEAK"));
      charaDisp = characterCursor.getString(characterCursor.getColumnIndex("CHARA_DISP"));
      characterCursor.close();
      notification = null;
      icon = null;
    } else {
      advertisementsCursor.close();
      return null;
    }
    advertisementsCursor.close();
    
    return new AdvertisementContent(startDate, endDate, exposureLimit, interval, charaSpeak, charaDisp, notification, icon, link, type);
  }
}
