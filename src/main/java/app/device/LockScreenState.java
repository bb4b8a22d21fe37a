/*
 * Static checks that classify the lock screen from system settings, a flip-cover helper and the
 * app's own preferences. getLockScreenType gives 1 for an open flip-type cover and otherwise the
 * keyguard code. isLockScreenInactive is true when the glance setting is on or the app's lock
 * screen preference is off.
 */
package app.device;

import android.content.Context;
import android.provider.Settings;

import app.settings.PreferenceStore;
import jp.co.welrirel.android.systemwrapper.FlipCover;
import jp.co.welrirel.android.systemwrapper.SettingsWrapper;

public abstract class LockScreenState {
  /**
   * グランスロック画面が有効かどうかを判定する。
   *
   * @param context コンテキスト
   * @return 有効であれば true,そうでなければ false
   */
  public static boolean isGlanceLockscreenEnabled(Context context) {
    // The setting defaults to 0 when absent, so only a stored value of exactly 1 counts as
    // enabled.
    return (Settings.Secure.getInt(
            context.getContentResolver(),
            "state_glance_lockscreen",
            0)
        == 1);
  }
  /**
   * キーガードの種類を判定する
   *
   * @param context コンテキスト
   * @return キーガードの種類
   */
  private static int getKeyguardType(Context context) {
    // Collapses the raw value into three results: negative or missing gives -1, 3 stays 3, and any
    // other non-negative value becomes 2. Example: both 0 and 5 yield 2.
    int keyguardType =
        SettingsWrapper.getIntSetting("keyguard_type", -1);
    if (keyguardType < 0) {
      return -1;
    }

    if (keyguardType == 3) {
      return 3;
    } else {
      return 2;
    }
  }
  /**
   * 現在表示しているロック画面の種類を返す。
   *
   * @param context コンテキスト
   * @return ロック画面の種類
   */
  public static int getLockScreenType(Context context) {
    // フリップ型で開いている場合
    if (FlipCover.getFlipType() == 1 && FlipCover.isFlipOpen(context)) {
      return 1;
    }
    return getKeyguardType(context);
  }
  /**
   * ロック画面が操作不能な状態かを判定する。
   *
   * @param context コンテキスト
   * @return 操作不能な状態のときは true
   */
  public static boolean isLockScreenInactive(Context context) {
    // グランスロック画面が有効な場合、ロック画面は操作できないので無視する。
    if (isGlanceLockscreenEnabled(context)) {
      return true;
    }
    if (!new PreferenceStore(context).isLockscreenVisible()) {
      // ロック画面をオフにしている場合、無視する。
      return true;
    }
    return false;
  }
}
