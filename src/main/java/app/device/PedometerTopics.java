/*
 * Reads the pedometer-topic preference, which is enabled when the key is absent, and starts step
 * counting by handing off to VellaNixFacade's broadcast helper.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.vellanix.VellaNixFacade;

public abstract class PedometerTopics {
  /**
   * 歩数トピックの設定項目の状態を参照する。
   * @param context コンテキスト
   * @return 有効の場合は true、無効の場合は false
   */
  public static boolean isPedometerTopicEnabled(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getBoolean(
        "preference_topics_v7_pedometer", true);
  }

  /**
   * 歩数カウントを開始させる
   *
   * @param context コンテキスト
   */
  public static void startPedometer(Context context) {
    // The broadcast is sent on every call, without checking the topic preference above.
    VellaNixFacade.sendPedometerOnBroadcast(context);
  }
}
