/*
 * Reports whether the device is missing from a device-list array resource. An EditionUtility
 * version of 17 or higher always counts as listed. Below that, the ro.build.product system
 * property is compared with each entry, and any exact match counts as listed.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

public abstract class ProductCheck {

  /**
   * 端末が端末リストに含まれていないかを判定する。
   */
  public static boolean isUnlistedDevice(Context context) {

    if (EditionUtility.getVersion() >= 17) {
      return false;
    }

    String deviceList[] = context.getResources().getStringArray(ResourceIds.deviceListRes);
    String buildProduct = SystemPropertyReader.getString("ro.build.product");
    for (String product : deviceList) {
      if (TextUtils.equals(buildProduct, product)) {
        return false;
      }
    }
    return true;
  }
}
