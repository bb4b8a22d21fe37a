/*
 * Static helpers for runtime permissions. They report which permissions are still denied, whether
 * all are granted, whether a request result granted everything and whether a rationale should be
 * shown. They also keep a record of permissions already requested, stored as a string set in its
 * own SharedPreferences file. hasNewPermissionRequest compares against that record and
 * saveRequestedPermissions adds to it, so after saving, the same permissions report false.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionUtils {
  /**
   * 未許可のパーミッションを取得する。
   *
   * @param context コンテキスト
   * @param permissions 必要なパーミッション一覧
   * @return 未許可のパーミッション一覧
   */
  public static String[] getMissingPermissions(final Context context, final String[] permissions) {
    // Keeps input order and drops repeats, so ["A","B","A"] with both denied yields ["A","B"]; an
    // empty input gives an empty array.
    ArrayList<String> missings = new ArrayList<>(permissions.length);
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(
              context,
              permission)
          != PackageManager.PERMISSION_GRANTED) {
        if (!missings.contains(permission)) {
          missings.add(permission);
        }
      }
    }

    return missings.toArray(new String[missings.size()]);
  }

  /**
   * すべてのパーミッションが許可されているか判定する。
   *
   * @param context コンテキスト
   * @param permissions 必要なパーミッション一覧
   * @return すべてのパーミッションが許可されている場合は true、そうでなければ false
   */
  public static boolean hasAllPermissions(Context context, String[] permissions) {
    // Stops at the first denied permission; an empty array returns true.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(
              context,
              permission)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }

  /**
   * リクエストしたパーミッションの結果が許可されているか判定する。
   *
   * @param grantResults リクエストしたパーミッションの結果
   * @return すべてのパーミッションが許可されている場合は true、そうでなければ false
   */
  public static boolean allGranted(final int[] grantResults) {
    // Any result other than PERMISSION_GRANTED fails the check; an empty array returns true.
    for (int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }

  /**
   * 新しいパーミッションがリクエストされたかを判定する。
   * <p>パーミッションリクエストの履歴は SharedPreferences に保持する。
   * 履歴にないパーミッションをリクエストした場合に true を返す。
   * ただし、保持している SharedPreferences と同じパーミッションしかリクエストを行わなかった際は false を返す。
   *
   * @param context コンテキスト
   * @param permissions リクエストするパーミッション一覧
   * @return 新しいパーミッションがリクエストされた場合は true、そうでなければ false
   */
  public static boolean hasNewPermissionRequest(Context context, String[] permissions) {
    SharedPreferences preferences =
        context.getSharedPreferences(
            SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE);
    Set<String> requestedPermissions =
        preferences.getStringSet(
            SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_KEY, new HashSet<String>());
    for (String permission : permissions) {
      // Returns true at the first permission absent from the record; an empty permissions array
      // returns false.
      if (!requestedPermissions.contains(permission)) {
        return true;
      }
    }

    return false;
  }

  /**
   * リクエストしたパーミッションの履歴を保持する。
   *
   * @param context コンテキスト
   * @param permissions リクエストしたパーミッション一覧
   */
  public static void saveRequestedPermissions(Context context, String[] permissions) {
    SharedPreferences preferences =
        context.getSharedPreferences(
            SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_NAME, Context.MODE_PRIVATE);
    // 取得した Set は変更せず、コピーに追加して保存する
    Set<String> requestedPermissions =
        new HashSet<String>(
            preferences.getStringSet(
                SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_KEY, new HashSet<String>()));
    // Repeats merge in the set, so saving the same permission twice stores it once; with apply,
    // later reads in this process already see the new set.
    Collections.addAll(requestedPermissions, permissions);
    preferences
        .edit()
        .putStringSet(SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_KEY, requestedPermissions)
        .apply();
  }

  /**
   * 権限使用理由の表示が必要なパーミッションが含まれるか判定する。
   *
   * @param activity Activity
   * @param permissions 判定対象のパーミッション一覧
   * @return 少なくとも 1 つ以上のパーミッションに理由の表示が必要な場合は true、そうでなければ false
   */
  public static boolean shouldShowRationale(Activity activity, String[] permissions) {
    // Only denied permissions are checked for a rationale; granted ones are skipped, and false
    // results when none needs one.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(
          activity, permission)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
          return true;
        }
      }
    }

    return false;
  }

  /** リクエスト済みパーミッションを保存する SharedPreferences のファイル名 */
  private static final String SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_NAME =
      "RequestedPermissions";

  /** リクエスト済みパーミッションを保存する設定値のキー名 */
  private static final String SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_KEY =
      SYSTEM_REQUESTED_PERMISSIONS_PREFERENCES_NAME;
}
