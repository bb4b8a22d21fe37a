/*
 * Static helpers that decide whether the health-support feature can be used and that read or write
 * its switches, mostly in the default SharedPreferences. Usability needs three things at once:
 * speech support, a companion app that is installed and enabled, and an edition for which
 * isOverseaEdition and isNfpEdition are both false. Each getter falls back to a fixed default when
 * its key is absent, and each setter writes one boolean with apply. The registered meter address
 * comes from a separate private preferences file.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import app.memo.VoiceCommandParser;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public abstract class HealthSupportSettings {
  /**
   * The package is looked up with GET_ACTIVITIES; a package that is not installed gives null,
   * which the callers below treat as unavailable.
   */
  private static PackageInfo getKaradamatePackageInfo(Context context) {
    final PackageManager pm = context.getPackageManager();
    PackageInfo pkgInfo = null;

    try {
      pkgInfo = pm.getPackageInfo("jp.co.welrirel.android.karadamate", PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      // 未インストールの場合は null を返す
    }

    return pkgInfo;

  }

  /**
   * カラダメイトアプリの表示されるラベル文字列を取得する。
   * @param context Context
   * @return 表示されるラベル文字列
   */
  public static String getAppLabel(Context context) {
    final PackageInfo pkgInfo = getKaradamatePackageInfo(context);
    if (pkgInfo != null && pkgInfo.applicationInfo != null) {
      // loadLabel gives the name shown to the user as a CharSequence; null is returned when the
      // app is missing or has no application info.
      return pkgInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
    } else {
      return null;
    }
  }

  /**
   * 体重体組成計の自動アップロードが有効か？
   * @param context Context
   * @return 自動アップロードが有効な場合は true、そうでなければ false
   */
  public static boolean isAutoUploadEnabled(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getBoolean(
        "preference_healthsupport_bodycompositionmeter_autoupload",
        false);
  }

  /**
   * ヘルスサポート利用可能な製品か？
   * @param context Context
   * @return 利用可能な製品の場合は true、そうでなければ false
   */
  public static boolean isHealthSupportAvailable(Context context) {
    // Both edition checks must be false; either one being true makes the feature unavailable.
    return !EditionUtility.isOverseaEdition(context) && !EditionUtility.isNfpEdition(context);
  }

  /**
   * カラダメイトアプリが起動可能か？
   * @param context Context
   * @return カラダメイトアプリが起動可能な場合は true、そうでなければ false
   */
  public static boolean isKaradamateEnabled(Context context) {
    final PackageInfo pkgInfo = getKaradamatePackageInfo(context);
    // A missing package and an installed but disabled app both give false.
    if (pkgInfo != null && pkgInfo.applicationInfo != null && pkgInfo.applicationInfo.enabled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * ヘルスサポートが利用可能かを判定する。
   *
   * @param context コンテキスト
   * @return 利用可能であれば true、利用不可能ならば false
   */
  public static boolean isHealthSupportUsable(Context context) {
    // 音声認識、カラダメイトをサポートしている製品か？
    return (VoiceCommandParser.isSpeechAvailable(context)
        && isKaradamateEnabled(context)
        && isHealthSupportAvailable(context));
  }

  /**
   * Compares against five keys exactly and case-sensitively;
   * preference_healthsupport_userinput_talk is not among them, so it is not reported as a
   * health-support key. A null key gives false because equals is called on the literals.
   */
  public static boolean isHealthSupportPreferenceKey(String key) {
    return ("preference_healthsupport_enable".equals(key)
        || "preference_healthsupport_skip_initialization".equals(key)
        || "preference_healthsupport_bodycompositionmeter_registered".equals(key)
        || "preference_healthsupport_bodycompositionmeter_autoupload".equals(key)
        || "preference_healthsupport_used".equals(key));
  }

  /**
   * 「ヘルスサポートを有効にする」設定項目の状態を参照する。
   * @param context コンテキスト
   * @return 「有効」の場合は true、「無効」の場合は false
   */
  public static boolean isHealthSupportEnabled(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // An absent key reads as false, so health support starts disabled.
    return preferences.getBoolean("preference_healthsupport_enable", false);
  }

  /**
   * 初期設定をスキップする設定項目の状態を参照する。
   * @param context コンテキスト
   * @return 「有効」の場合は true、「無効」の場合は false
   */
  public static boolean isSkipInitialization(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getBoolean(
        "preference_healthsupport_skip_initialization", false);
  }

  /**
   * 「ヘルスサポートを利用した」設定項目の状態を参照する。
   * @param context コンテキスト
   * @return 「有効」の場合は true、「無効」の場合は false
   */
  public static boolean isHealthSupportUsed(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    return preferences.getBoolean("preference_healthsupport_used", false);
  }

  /**
   * ヘルスサポートの各種メッセージを読み上げるか？
   * @param context コンテキスト
   * @return 読み上げる場合は true、そうでなければ false
   */
  public static boolean isUserInputTalkEnabled(Context context) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Unlike the other flags this one defaults to true, so messages are spoken until the user
    // turns the setting off.
    return preferences.getBoolean("preference_healthsupport_userinput_talk", true);
  }

  public static void setHealthSupportEnabled(Context context, boolean isEnabled) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("preference_healthsupport_enable", isEnabled);
    // apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
    // right after this call already sees the new value.
    editor.apply();
  }

  public static void setSkipInitialization(Context context, boolean isSkip) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("preference_healthsupport_skip_initialization", isSkip);
    editor.apply();
  }

  public static void setHealthSupportUsed(Context context, boolean isUsed) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("preference_healthsupport_used", isUsed);
    editor.apply();
  }

  /**
   * The address of the registered body composition meter, kept under TNTBLEMGR by
   * measure.BleManagerFragment when the meter is paired; null when none is registered.
   */
  public static String getMacAddress(Context context) {
    // Reads BLE_ADDR from the private TNTBLEMGR file rather than the default preferences.
    return context.getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE).getString("BLE_ADDR", null);
  }
}
