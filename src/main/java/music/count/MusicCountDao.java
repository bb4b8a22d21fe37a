/*
 * Reads and writes play counts keyed by artist and title in the musiccount table, using the shared
 * helper so every instance opens the same database.
 */
package music.count;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MusicCountDao {
    private MusicCountDbHelper dbHelper;

    public MusicCountDao(Context ctx) {
        dbHelper = MusicCountDbHelper.getInstance(ctx);
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert("musiccount", null, values);
    }

    /**
     * Returns null rather than an empty list when nothing matches; results are sorted newest _id
     * first.
     */
    public ArrayList findAllByArtistAndTitle(String artist, String title) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor csr = db.query("musiccount", new String[]{"_id", "ARTIST",
                        "TITLE", "COUNT"}, "(ARTIST=?) and (TITLE=?)",
                new String[]{String.valueOf(artist), String.valueOf(title)},
                null, null, "_id desc", null);
        if (csr == null) {
            return null;
        }
        if ((csr.getCount() == 0) || !csr.moveToFirst()) {
            csr.close();
            return null;
        }
        ArrayList list = new ArrayList();
        do {
            MusicCount music = new MusicCount(csr.getLong(csr.getColumnIndex("_id")),
                    csr.getString(csr.getColumnIndex("ARTIST")),
                    csr.getString(csr.getColumnIndex("TITLE")),
                    csr.getInt(csr.getColumnIndex("COUNT")));

            list.add(music);
        } while (csr.moveToNext());
        csr.close();

        return list;
    }

    public MusicCount findByArtistAndTitle(String artist, String title) {
        ArrayList list = findAllByArtistAndTitle(artist, title);
        if (null == list) {
            return null;
        }
        // The first element is the row with the highest _id, so duplicates resolve to the most
        // recently inserted one.
        return (MusicCount) list.get(0);
    }

    public void updateById(ContentValues values, long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is concatenated into the where clause; rows with no match are left unchanged.
        db.update("musiccount", values, "_id=" + id, null);
    }

}
