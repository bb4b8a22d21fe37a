/*
 * Static checks of the lock screen state. isLockedOutsideCall reports true only when the keyguard
 * is locked and the in-call activity is not in front. If the system service library is available,
 * it must also report the lock screen as showing and not occluded.
 */
package app.keyguard;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.systemwrapper.ActivityNameProbe;
import jp.co.welrirel.android.systemwrapper.DebugLog;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public abstract class KeyguardStateHelper {
    /**
     * Compared by equals() against the top activity's class name string.
     */
    private static final Object incallActivityName = "com.android.incallui.InCallActivity";

	/**
	 * 現在最前面にいるアクティビティ名を取得する
	 */
    private static String getTopActivityName(Context context) {
		// 最前面のアクティビティ名の取得
        ActivityNameProbe probe = new ActivityNameProbe(context);
		return probe.getTopActivityName();
	}

	/**
	 * ロック画面の状態からフリック可能なスライド画面かどうかを判定する
	 */
    public static boolean isLockedOutsideCall(Context context) {
        // The top activity is looked up twice, once for the log and once for the check.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        DebugLog.logDebug("KeyguardManagerWrapper", "isKeyguardLocked:" + km.isKeyguardLocked() + ", TopActivity:"
				+ getTopActivityName(context));
		boolean result = false;
		if (km.isKeyguardLocked()) {
			// 通話画面が最前面の場合は対象外
            if (incallActivityName.equals(getTopActivityName(context)) == false) {
                // The value stays -1 when the library or service is missing or the call fails.
                // That outcome is treated like a positive answer.
                int showingAndNotOccluded = -1;
                if (SystemServiceManager.isLibraryAvailable()) {
	                IEmopaSystemService emopaSystemService = SystemServiceManager.getService();

					if (emopaSystemService != null) {
						try {
							// EMOPAサービスで状態を確認
                            showingAndNotOccluded = emopaSystemService.isShowingAndNotOccluded();
                            DebugLog
									.logDebug("KeyguardManagerWrapper", "isShowingAndNotOccluded:"
                                            + showingAndNotOccluded);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

                // Only -1 or 1 gives true, so a service answer of 0 or any other value reports
                // false.
                result = showingAndNotOccluded == -1 || showingAndNotOccluded == 1 ? true : false;
            }
        }
        return result;
    }

    public static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }
}
