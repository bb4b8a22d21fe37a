/*
 * Lists the registered places from the Homes provider, each with its timestamp, type label,
 * coordinates and confirmation flag. Selecting a line opens that place in a map through
 * MapLauncher.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.device.MapLauncher;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Homes;

/**
 * 自宅/職場などの登録地点を一覧表示し、選択した地点を地図で表示する
 *
 */

public class HomeDbReader implements DbReader {
    /**
     * プロバイダーから読み込んだ位置情報
     */
    private List locations = new ArrayList<>();

    /**
     * Formats with three decimals in width 8, so a latitude of 35.68123 becomes "  35.681".
     */
    private String formatLocation(Location loc) {
        return String.format(Locale.getDefault(), "(%8.3f, %8.3f)", loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public List readItems(Context context) {
        // locations runs parallel to the returned list, with index i in both describing the same
        // row. It is cleared first so a reload does not append stale entries.
        locations.clear();
        List res = new ArrayList();

        Cursor cursor = context.getContentResolver().query(Homes.URI, null, null, null, null);
        // A null cursor returns an empty list and leaves locations empty.
        if (cursor == null)
            return res;
        if (cursor.moveToFirst())
            do {
                // Only latitude and longitude are set. The "home" provider string is just a label
                // for the Location object.
                Location location = new Location("home");
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("LATITUDE")));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("LONGITUDE")));
                locations.add(location);
                Date date = new Date();
                date.setTime(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
                SimpleDateFormat fmt = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
                int typeId = cursor.getInt(cursor.getColumnIndex("TYPEID"));
                int confirm = cursor.getInt(cursor.getColumnIndex("CONFIRMED"));
                String typeName;
                switch (typeId) {
                    case 1:
                        typeName = "Home";
                        break;
                    case 2:
                        typeName = "Office";
                        break;
                    case 3:
                        typeName = "SpeakablePlace";
                        break;
                    default:
                        // Type ids other than 1 to 3 are shown as their plain number.
                        typeName = String.format(Locale.getDefault(), "%d", typeId);
                }

                res.add(fmt.format(date) + " " + typeName + formatLocation(location) + " [ confirm : " + confirm + "]");
            } while (cursor.moveToNext());
        cursor.close();
        return res;
    }

    @Override
    public void openItem(Context context, int position) {
        // Relies on readItems having run first. The position must be an index into the list it
        // built, or get throws.
        Location loc = (Location) locations.get(position);
        MapLauncher.launch(context, loc.getLatitude(), loc.getLongitude(), "");
    }

    @Override
    public String getTitle() {
        return "自宅/職場";
    }
}
