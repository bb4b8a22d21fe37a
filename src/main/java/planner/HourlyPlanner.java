/*
 * Sums the EmoPercentStore values of types 0, 1 and 3 for a given time.
 */
package planner;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

import emo.percent.EmoPercentStore;

public class HourlyPlanner extends BasePlanner{
	
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.JAPAN);

    public HourlyPlanner(Context context) {
        super(context);
    }

    /**
     * 種別 0, 1, 3 の値の合計を返す
     * @param from 判定日時
     */
    public int countEvents(long from) {
        // Each call reads the three values fresh; type 2 is not included.
        return
            EmoPercentStore.getEmoPercent(context, 0, from) +
            EmoPercentStore.getEmoPercent(context, 1, from) +
            EmoPercentStore.getEmoPercent(context, 3, from);
    }
}
