/*
 * Bubble data for care-list entries: update does nothing, and getIntent returns the intent field.
 * formatDeadline turns a deadline in epoch milliseconds into a label measured from the start of
 * today. It gives an expired label, today, tomorrow or the day after, or otherwise a month/day
 * date.
 */
package jp.co.welrirel.android.emopar.deck;

import app.util.DateUtils;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.deck.emolog.BubbleData;

/**
 * お世話の吹き出しデータクラス
 */
public class CareListBubbleData extends BubbleData {
  private Intent intent;

  @Override
  public void update(Context context, int targetVoiceTime, long speakTime) {
  }

  @Override
  public Intent getIntent(Context context) {
    return this.intent;
  }

  /**
   * 期限日時までの残りを示す文字列を返します。
   * 負の値の場合は期限なしとして扱います。
   */
  public static String formatDeadline(long deadline_time_of_day_millis) {
    if (deadline_time_of_day_millis < 0) {
      return "そのうち";
    }
    Calendar today = Calendar.getInstance();
    DateUtils.clearTimeOfDay(today);
    // delta is measured from midnight today, not from now. A deadline at 15:00 today gives 15
    // hours, so "今日まで". Tomorrow at 10:00 gives 34 hours, so "明日まで". Any deadline before midnight
    // today is negative.
    long delta = deadline_time_of_day_millis - today.getTimeInMillis();
    if (delta < 0) {
      return "期限切れ";
    } else if (delta < TimeUnit.DAYS.toMillis(1)) {
      return "今日まで";
    } else if (delta < TimeUnit.DAYS.toMillis(2)) {
      return "明日まで";
    } else if (delta < TimeUnit.DAYS.toMillis(3)) {
      return "明後日まで";
    }
    // Reached when delta is at least 3 days. A deadline on 5 March yields "3/5まで", because the
    // characters after the pattern are copied as they are.
    return DateFormat.format("M/d" + "まで", deadline_time_of_day_millis).toString();
  }
}
