/*
 * Shows a bubble for a farthest visit in one compass direction and opens that spot in a map app
 * when tapped. bindVisit stores the visit and writes the message, style and start time. update is
 * not supported, and getIntent reads the stored visit, so bindVisit has to run first.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

public class MostFarVisitBubbleData extends BubbleData {
    private MostFarVisitData visitData = null;

    private Intent buildGeoIntent(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator so the URI parses. The same coordinates
        // serve as the map centre and as the query point, labelled by the text in parentheses.
        String query = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(「ここに行きました」)",
                latitude,
                longitude,
                latitude,
                longitude
        );

        Intent r = new Intent(Intent.ACTION_VIEW, Uri.parse(query));

        // NEW_TASK allows starting from a non-activity context. CLEAR_TASK clears the target's
        // existing task before the map activity starts.
        r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return r;
    }

    @Override
    public void update(@NonNull Context ctx, int levelResId, long baseTime) {
        throw new UnsupportedOperationException("Cannot use this method.");
    }

    @Override
    public Intent getIntent(@NonNull Context ctx) {
        return buildGeoIntent(visitData.getLatitude(), visitData.getLongitude());
    }

    public void bindVisit(@NonNull Context ctx, @NonNull MostFarVisitData visit) {
        // Stored before the direction is checked, so a visit with an unknown code is still kept
        // for getIntent.
        visitData = visit;

        TypedValue tv = new TypedValue();
        ctx.getResources().getValue(R.dimen.picturemanager_home_bubblelayout_offset_scale, tv, true);
        float scale = tv.getFloat();
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String dirWord = null;
        String dir = visit.getType();
        // Only the four codes that MostFarVisitBubbleList queries map to a word. Any other code
        // leaves dirWord null.
        switch (dir) {
            case "Dir-n":
                dirWord = ctx.getString(R.string.bubble_distance_dir_north);
                break;
            case "Dir-s":
                dirWord = ctx.getString(R.string.bubble_distance_dir_south);
                break;
            case "Dir-e":
                dirWord = ctx.getString(R.string.bubble_distance_dir_east);
                break;
            case "Dir-w":
                dirWord = ctx.getString(R.string.bubble_distance_dir_west);
                break;
        }

        if (dirWord != null) {
            ssb.append(ctx.getString(R.string.bubble_most_far_tilte) + "\n");
            int start = ssb.length();
            ssb.append(dirWord);
            ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            setMessage(ssb);
            setLayoutType(3);
            setStyle(BubbleStyle.FILL_SMALL);
        } else {
            // 未知の方角の場合はバブルを表示しない
            setLayoutType(0);
            return;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(visit.getTimestamp());
        // Reached only for a known direction. The start time is the visit's hour and minute in the
        // default time zone.
        setStartTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
