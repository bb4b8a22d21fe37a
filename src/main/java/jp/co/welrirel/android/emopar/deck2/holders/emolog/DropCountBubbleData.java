/*
 * Builds a gray, small bubble placed at 24:00 whose message is a formatted count read from
 * EmoPercentStore for the given end time, and switches the bubble to layout type 1. For a nonzero
 * day offset, or a count of zero or less, it only sets layout type 0 and leaves the other fields
 * unchanged.
 */
package jp.co.welrirel.android.emopar.deck2.holders.emolog;

import emo.percent.EmoPercentStore;

import android.content.Context;
import android.text.SpannableStringBuilder;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck.emolog.BubbleData;
import jp.co.welrirel.android.emopar.deck.emolog.BubbleData.BubbleStyle;

public class DropCountBubbleData extends BubbleData {
    @Override
    public void update(Context context, int dayduration,long endTime) {
        if(dayduration!=0) {
            setLayoutType(0);
            return;
        }
        // Only the first element of the returned array is used as the count.
        int[] count = EmoPercentStore.getSpeakCounts(context, endTime);
        int num = count[0];
        if(num<=0) {
            setLayoutType(0);
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(String.format(context.getString(R.string.emolog_demo_dropcount), num));
        setMessage(ssb);
        setLayoutType(1);
        setStartTime(24, 0);
        setStyle(BubbleStyle.GRAY_SMALL);
    }
}
