/*
 * Shows the day's count from SpeakCountHistoryDao for baseTime, with the number enlarged. A count
 * of 0 or less gets layout type 0 and no message.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.history2.SpeakCountHistoryDao;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import jp.co.welrirel.android.emopar.R;

public class SpeakCountBubbleData extends BubbleData {
    @Override
    public void update(@NonNull Context ctx, int levelResId, long baseTime) {
        int count = SpeakCountHistoryDao.countForDay(ctx, baseTime);
        if (count <= 0) {
            setLayoutType(0);
            return;
        }

        TypedValue tv = new TypedValue();
        ctx.getResources().getValue(R.dimen.picturemanager_home_bubblelayout_offset_scale, tv, true);
        float scale = tv.getFloat();
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("お話し回数\n");
        int start = ssb.length();
        ssb.append(String.valueOf(count));
        ssb.setSpan(
                sizeSpan,
                start,
                ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        ssb.append("回");

        setMessage(ssb);
        setLayoutType(1);
        // Hour 24 with minute 0 is passed, past the 0–23 hour range, instead of the time of any
        // single event.
        setStartTime(24, 0);

        // Ten or more gives the filled style, and fewer gives the stroke style.
        if (count >= 10) {
            setStyle(BubbleStyle.FILL_SMALL);
        } else {
            setStyle(BubbleStyle.STROKE_SMALL);
        }
    }
}
