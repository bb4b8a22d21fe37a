/*
 * Formats a prefecture-visit bubble: the prefecture name, then either a first-visit mark or the
 * visit count and the days since the previous visit. bindPrefVisit fills the message, layout, icon
 * and style but not the start time, which the caller sets afterwards. update is not supported.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.citycode.CityCodeExplorer;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.PrefVisitData;

public class PrefVisitBubbleData extends BubbleData {
    @Override
    public void update(@NonNull Context ctx, int levelResId, long baseTime) {
        throw new UnsupportedOperationException("Cannot use this method.");
    }

    public void bindPrefVisit(@NonNull Context ctx, @NonNull PrefVisitData pref, long diffDays) {
        TypedValue tv = new TypedValue();
        ctx.getResources().getValue(R.dimen.picturemanager_home_bubblelayout_offset_scale, tv, true);
        float scale = tv.getFloat();
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String displayName = CityCodeExplorer.getInstance(ctx).getPrefectureNameByCode(pref.getId());
        // With no name for the code, the method returns before any setter runs, so the bubble
        // keeps whatever state it already had.
        if (displayName == null) {
            return;
        }

        do {
            // 長い名前は省略する
            if (displayName.length() >= 15) {
                // A name of 15 or more characters becomes its first 13 characters plus an
                // ellipsis, 14 in all.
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
        } while (false);

        int start = ssb.length();
        int visitCount = pref.getCount();
        if (visitCount == 1) {
            ssb.append("初めて");
            ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssb.append(String.valueOf(visitCount));
            ssb.setSpan(sizeSpan, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append("回目\n");
            ssb.append(String.valueOf(diffDays));
            ssb.append("日ぶり");
        }

        setMessage(ssb);
        setLayoutType(3);
        setLevel(R.drawable.hbt_mnt_ic_infowindow_svisit);
        // A count of 0 also passes the multiple-of-ten test.
        if (visitCount == 1 || visitCount % 10 == 0 || diffDays >= 100) {
            setStyle(BubbleStyle.FILL_SMALL);    // 今回が初または10回目ごとまたはお久しぶり
        } else {
            setStyle(BubbleStyle.STROKE_SMALL);
        }
    }
}
