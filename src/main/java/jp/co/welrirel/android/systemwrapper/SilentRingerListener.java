/*
 * Registers and unregisters a listener for the ringer state in silent mode with the system
 * service. Both calls act only when the library check passes, the service is non-null and it
 * reports API version 10 or more; otherwise they return without effect and without telling the
 * caller. A failed remote call is only printed.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.EmopaInCallListenerWrapper;
import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class SilentRingerListener {
    /**
     * IEmopaSystemServiceのAPIをラップしています。
     * 呼び出されたタイミングでサイレントモードでのRinger再生状態をEmopaInCallListenerWrapperのAPIで受け付けます。
     * <p>
     * {@link #unregisterSilentRingerListener(Context) unregisterSilentRingerListener}にてRinger再生状態の受付を開放します。
     * </p>
     * @param context コンテキスト
     * @param listener EmopaInCallListenerWrapper
     * @see #unregisterSilentRingerListener(Context) unregisterSilentRingerListener
     */
    public static void registerSilentRingerListener(Context context, EmopaInCallListenerWrapper listener) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService service = SystemServiceManager.getService();
            try {
                // Register checks the same API threshold as unregister, so on the same service a
                // listener registered here can also be unregistered.
                if (service != null && service.getApiVersion() >= 10) {
                    service.registerOnSilentRingerListener(listener);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * IEmopaSystemServiceのAPIをラップしています。
     * 呼び出されたタイミングでRinger再生状態の受付を開放します。
     * {@link #registerSilentRingerListener(Context, EmopaInCallListenerWrapper) registerSilentRingerListener}にて
     * 呼び出されたタイミングでRinger再生状態を渡しています。
     * @param context コンテキスト
     * @see #registerSilentRingerListener(Context, EmopaInCallListenerWrapper) registerSilentRingerListener
     */
    public static void unregisterSilentRingerListener(Context context) {
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService service = SystemServiceManager.getService();
            try {
                if (service != null && service.getApiVersion() >= 10) {
                    // No listener is passed, because the service call takes none.
                    service.unregisterOnSilentRingerListener();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
