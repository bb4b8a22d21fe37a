/*
 * Static helpers for the Photopa flow: collecting the previous day's camera and social-app JPEGs
 * from the media store, thinning that list to a cap, and reading the charging state from the
 * sticky battery broadcast.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.provider.MediaStore;

import app.device2.Logger2;

import java.util.ArrayList;
import java.util.Calendar;

abstract class PhotopaUtil {

    /**
     * 前日0時から本日0時までの写真を一旦収集
     *
     * @return リスト
     */
    static ArrayList collectRecentPhotos(Context con) {
        ContentResolver resolver = con.getContentResolver();

        // 本日0時
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long end = cal.getTimeInMillis();
        // The window is the 24 hours before today's local midnight; BETWEEN makes both ends
        // inclusive, so a photo taken exactly at today's midnight is included.
        long start = end - (1000 * 60 * 60 * 24);

        // ストレージ直下のDCIMフォルダまたはpicturesフォルダ内のTwitterまたはfacebookフォルダ内の写真に限る
        String selection = "(_data like '/storage/%/DCIM/%'" +
                " or _data like '/storage/%/Pictures/Twitter/%'" +
                " or _data like '/storage/%/Pictures/Facebook/%')" +
                " and mime_type='image/jpeg'"+ // jpeg
                " and datetaken BETWEEN " + start + " and " + end;

        ArrayList<DetectObjectManager.ImageItem> result = new ArrayList<>();
        try {
            // Ascending DATE_TAKEN order is what lets the loop below compare each shot with the
            // one before it.
            Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " ASC");
            if (cursor != null) {
                Logger2.debug("PhotopaUtil", "collect count: " + cursor.getCount() + " start:" + start + " end:" + end);
                long lostTime = 0;
                while (cursor.moveToNext()) {
                    long taken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    // 連写されたものは除く
                    if ((taken - lostTime) > 1000) {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        Logger2.debug("PhotopaUtil", "collect:" + path+ " DATE_TAKEN:" + taken + " ID:" + id);
                        result.add(new DetectObjectManager.ImageItem(path, taken, id));
                    }
                    lostTime = taken;
                }
                cursor.close();
            }
        } catch(SecurityException e) {
            e.printStackTrace();
        }

        limitList(100, result);

        return result;
    }

    /**
     * 充電状態を取得する
     * @param ctx コンテキスト
     * @return 充電中か？
     */
    static boolean isCharging(Context ctx) {
        // 給電状態に基づいて起動するかを判断
        Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
        // No battery broadcast is treated as not charging.
        if(i == null) return false;
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }

    /**
     * 数を指定数に間引く
     */
    static void limitList(int max, ArrayList list) {
        if (list.size() > max) {
            int count = list.size();
            // Removes count - max items spread across the list, from the highest index down so
            // earlier indices stay valid. Example: count 150, max 100 gives d = 150 / 51 ≈ 2.94,
            // and i = 50 down to 1 removes indices 147, 144, ... 2, leaving exactly 100; i·d stays
            // below count, so no index is out of range.
            double d = (double) count / ((double) count - ((double) max - 1.0));

            for (int i = count - max; i > 0; i--) {
                int idx = (int) ((double) i * d);
                list.remove(idx);
            }
        }
    }
}
