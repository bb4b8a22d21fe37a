/*
 * Builds a bubble for one place visit: arrival time, shortened place name, visit count and days
 * since the last exit, plus a random photo taken during the stay when read permission is granted.
 * bindPlace fills the message, icon, style and start time, and stores the image URI, name and
 * coordinates. getIntent uses these to open the photo, falls back to a map of the place, or
 * returns null. update is not supported.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.facility.CloudVisitEvent;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;

public class VisitPlaceBubbleData extends BubbleData {
    /**
     * Set only when a matching photo was found, and it takes precedence over the coordinates in
     * getIntent.
     */
    private Uri imageUri;
    private String placeName;
    /**
     * Stays 0 until bindPlace ends, and getIntent treats a zero in either coordinate as no
     * location.
     */
    private double latitude;
    private double longitude;

    @Override
    public void update(@NonNull Context ctx, int levelResId, long baseTime) {
        throw new UnsupportedOperationException("Cannot use this method.");
    }

    @Override
    public Intent getIntent(@NonNull Context ctx) {
        if (imageUri != null) {
            try {
                Intent ret = new Intent();
                // The preview action is used only when some activity resolves it. Otherwise, or if
                // building the intent throws, the plain viewer intent below is returned.
                ret.setAction("jp.co.welrirel.android.picturemanager.media.ACTION_CAMERA_PREVIEW");
                ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ret.setDataAndType(imageUri, "image/*");

                PackageManager pm = ctx.getPackageManager();
                if (pm.queryIntentActivities(ret, 0).size() > 0) {
                    return ret;
                }
            } catch (Exception e) {
            }
            //
            // プレビューを受けるアクティビティがない場合は画像ビューアーを使う
            //
            try {
                Intent ret = new Intent();
                ret.setAction(Intent.ACTION_VIEW);
                ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ret.setDataAndType(imageUri, "image/*");
                return ret;
            } catch (Exception e) {}
        } else if (latitude != 0.0f && longitude != 0.0f) {
            // Reached only without an image. The place name labels the map point, and Locale.US
            // keeps dots in the coordinates.
            String query = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                    latitude,
                    longitude,
                    latitude,
                    longitude,
                    placeName
            );

            Intent r = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
            r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            return r;
        }

        // Reached when there is no image and either coordinate is exactly zero.
        return null;
    }

    public void bindPlace(@NonNull Context ctx, @NonNull CloudVisitEvent event) {
        TypedValue tv = new TypedValue();
        ctx.getResources().getValue(R.dimen.picturemanager_home_bubblelayout_offset_scale, tv, true);
        float scale = tv.getFloat();
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(event.getTime());
        // Seconds since local midnight of arrival: for example, 14:05:30 gives 50730, which is
        // handed to formatDuration for the first line.
        int totalSeconds = c.get(Calendar.HOUR_OF_DAY) * 3600;
        totalSeconds += c.get(Calendar.MINUTE) * 60;
        totalSeconds += c.get(Calendar.SECOND);
        ssb.append(formatDuration(totalSeconds));
        ssb.append("\n");

        String displayName = event.getName();
        // Same shortening as the prefecture bubble: 15 or more characters become 13 plus an
        // ellipsis, and a name longer than 7 splits at half its length.
        if (displayName.length() >= 15) {
            displayName = displayName.substring(0, 13) + "…";
        }

        if (displayName.length() > 7) {
            // 中央で折り返す
            int pos = displayName.length() / 2;
            ssb.append(displayName.substring(0, pos));
            ssb.append("\n");
            ssb.append(displayName.substring(pos));
        } else {
            ssb.append(displayName);
        }
        ssb.append("\n");

        // Stays 0 for a first visit or when no previous exit is recorded, so only the count rules
        // can select the filled style then.
        int daysAfterLastVisit = 0;
        int start = ssb.length();
        int visitCount = event.getVisitCount();
        // A count of 0 or less appends nothing, leaving an empty last line after the name.
        if (visitCount == 1) {
            ssb.append("初めて");
            ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (visitCount >= 2) {
            ssb.append(String.valueOf(visitCount));
            ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("回目");

            long timeStamp = event.getTime();
            long lastTimeStamp = event.getPrevExitTime();
            if (lastTimeStamp > 0) {
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(timeStamp);
                tmp.set(Calendar.HOUR_OF_DAY, 0);
                tmp.set(Calendar.MINUTE, 0);
                tmp.set(Calendar.SECOND, 0);
                tmp.set(Calendar.MILLISECOND, 0);
                long time1 = tmp.getTimeInMillis();

                tmp.setTimeInMillis(lastTimeStamp);
                tmp.set(Calendar.HOUR_OF_DAY, 0);
                tmp.set(Calendar.MINUTE, 0);
                tmp.set(Calendar.SECOND, 0);
                tmp.set(Calendar.MILLISECOND, 0);
                long time2 = tmp.getTimeInMillis();

                // Both stamps are cut to local midnight first, so an exit at 23:00 and a return at
                // 1:00 the next day count as 1 day.
                daysAfterLastVisit = (int)Math.round((time1 - time2) / (double)(1000 * 60 * 60 * 24));
                ssb.append("\n");
                ssb.append(String.valueOf(daysAfterLastVisit));
                ssb.append("日ぶり");
            }
        }

        c = Calendar.getInstance();
        c.setTimeInMillis(event.getTime());
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);

        //
        // 滞在中に撮影された写真から1枚をランダムに選んで表示する
        //
        String readMediaPermission;
        // From API 33, image reads need READ_MEDIA_IMAGES, and older versions use
        // READ_EXTERNAL_STORAGE. Without the grant no photo is queried and imageUri stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            readMediaPermission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            readMediaPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (ContextCompat.checkSelfPermission(
                ctx, readMediaPermission) == PackageManager.PERMISSION_GRANTED) {
            StringBuilder query = new StringBuilder();
            // Matches JPEGs under a DCIM folder (except paths containing _COVER.JPG) or under two
            // app folders in Pictures, taken between arrival and exit.
            query.append("((_data like '/storage/%")
                    .append("/DCIM/%' and _data not like '%_COVER.JPG%') or ");
            query.append("_data like '/storage/%")
                    .append("/Pictures/Twitter/%' or ");
            query.append("_data like '/storage/%")
                    .append("/Pictures/Facebook/%') and ");
            query.append("mime_type='image/jpeg' and ");

            query.append("datetaken BETWEEN ").append(String.valueOf(event.getTime())).append(" and ");
            // 退出時刻がない場合は到着から30分後までを対象とする
            query.append(String.valueOf(event.getExitTime() > 0 ? event.getExitTime() : event.getTime() + (30 * 60 * 1000)));

            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
            };

            Cursor ref = ctx.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    query.toString(),
                    null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
            );

            if (ref != null) {
                int nRecord = ref.getCount();
                if (nRecord > 0) {
                    ref.moveToFirst();

                    // Picks an index from 0 to nRecord - 1: the expression lies in [0.5, nRecord +
                    // 0.5), so rounding gives 1 to nRecord. With 3 rows and a random value of 0.9,
                    // 3.2 rounds to 3 and index 2 is used.
                    long thumbnail = Math.round(Math.random() * nRecord + 0.5) - 1;
                    for (long cur = 0; cur < thumbnail; ++cur) {
                        ref.moveToNext();
                    }

                    // 画像IDをアイコンとして設定
                    int imageId = ref.getInt(ref.getColumnIndex(MediaStore.Images.Media._ID));
                    // The image's MediaStore ID is passed as the icon, and the same ID forms the
                    // content URI that getIntent opens.
                    setIconResId(imageId);

                    // 画像の Uri も保持
                    imageUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageId
                    );
                }

                ref.close();
            }
        }

        setMessage(ssb);
        setLayoutType(3);
        setLevel(R.drawable.hbt_mnt_ic_infowindow_svisit);
        // A count of 0 also counts as a multiple of ten here.
        if (visitCount == 1 || visitCount % 10 == 0 || daysAfterLastVisit >= 100) {
            setStyle(BubbleStyle.FILL_MEDIUM);    // 今回が初または10回目ごとまたはお久しぶり
        } else {
            setStyle(BubbleStyle.STROKE_MEDIUM);
        }

        setStartTime(hour, minute);
        // Stored last, so getIntent sees a map location only after bindPlace has finished.
        placeName = event.getName();
        latitude = event.getLatitude();
        longitude = event.getLongitude();
    }
}
