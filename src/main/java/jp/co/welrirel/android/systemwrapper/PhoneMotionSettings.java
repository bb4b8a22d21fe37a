/*
 * Reads a phone motion setting by key from the system service, returning -1 when the library check
 * fails, the service is null, its API version is below 10 or the remote call throws.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class PhoneMotionSettings {
    /**
     * 指定されたキーに関連付けられているモーション設定値を返します。
     * @param context コンテキスト
     * @param key キー文字列
     * @return 設定値。取得失敗時は-1
     */
    public static int getDocomoPhoneMotionSetting (Context context, String key) {
        int valueType = -1;
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService service = SystemServiceManager.getService();
            try {
                if (service != null && service.getApiVersion() >= 10) {
                    // Whatever the service returns is passed on unchanged, so a returned -1 cannot
                    // be told apart from a failure.
                    valueType = service.getDocomoPhoneMotionSetting(key);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return valueType;
    }
}
