/*
 * Backs up and restores photo history entries, each a category and a timestamp. The count and the
 * rows are read through the ContentResolver at PhotoHistoryUris.PHOTO_HISTORY_URI, with rows
 * ordered by timestamp ascending. restoreToDB writes back through
 * PhotoHistoryDao.getOrCreateDayRecord rather than through the resolver.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.PhotoHistoryDao;
import app.db.PhotoHistoryUris;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * PhotopaHistory処理用クラス。
 */
public class PhotopaHistoryDBRecord implements Restorable {

    /**
     * Serialization stamp; keep it fixed so stored records still deserialize.
     */
    private static final long serialVersionUID = -43988185916965584L;

    final String mCategory;

    /**
     * Used both for ordering on read and as the value handed back on restore.
     */
    final long mTimestamp;

    /**
     * {@link PhotopaHistoryDBRecord} のインスタンスを生成する。
     *
     * @param category カテゴリ
     * @param timestamp タイムスタンプ
     */
    public PhotopaHistoryDBRecord(final String category, final long timestamp) {
        mCategory = category;
        mTimestamp = timestamp;
    }


    /**
     * PhotopaHistoryのデータ件数取得。
     *
     * @param context コンテキスト
     * @return データ件数
     */
    public static int getRecordCount(final Context context) {

        // ContentResolver 取得
        ContentResolver resolver = context.getContentResolver();

        // 件数取得カラム
        String[] columns = new String[] {"count(*) AS count"};
        // 全データ取得
        Cursor cursor = resolver.query(PhotoHistoryUris.PHOTO_HISTORY_URI, columns, null, null, null);

        // Stays 0 if no cursor is returned.
        int count = 0;
        if (cursor != null) {
            // count(*) yields one row, and column 0 holds the total.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    /**
     * PhotopaHistoryデータ取得。
     *
     * @param context コンテキスト
     * @return PhotopaHistoryデータリスト
     */
    public static List<PhotopaHistoryDBRecord> getRecords(final Context context) {

        // 返却リスト
        List<PhotopaHistoryDBRecord> records = new ArrayList<PhotopaHistoryDBRecord>();

        // ContentResolver
        ContentResolver resolver = context.getContentResolver();

        // 全データを昇順取得
        String orderBy = "timestamp ASC";

        // 全データ参照
        Cursor cursor = resolver.query(PhotoHistoryUris.PHOTO_HISTORY_URI, null, null, null, orderBy);

        // 取得値
        if (cursor == null) {
            // A null cursor gives an empty list.
            return records;
        }

        // moveToNext, starting from before the first row, reads every row once; an empty cursor
        // adds nothing.
        while (cursor.moveToNext()) {
            // カテゴリ
            String category = cursor.getString(cursor.getColumnIndex("category"));
            // タイムスタンプ
            long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // リストに追加する（一件ごと）
            PhotopaHistoryDBRecord photopaHistoryDBRecord = new PhotopaHistoryDBRecord(category, timestamp);
            records.add(photopaHistoryDBRecord);
        }
        cursor.close();

        return records;
    }

    /**
     * PhotopaHistoryデータをDBに保存。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {
        // Only the category and the timestamp are passed on. Whether an existing row is reused or
        // a new one made is decided inside getOrCreateDayRecord.
        PhotoHistoryDao.getOrCreateDayRecord(context, mCategory, mTimestamp);
    }

}
