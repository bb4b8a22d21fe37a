/*
 * Reports a welcome-sheet state of 0, 1 or 2. It gives 0 for a model not listed by ThreadGuard, no
 * library, no service or a failed call, and 2 for a listed model outside the second list.
 * Otherwise it gives 1 only when the service setting is 1.
 */
package jp.co.welrirel.android.systemwrapper;

import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class WelcomeSheetWrapper {
    public static int getWelcomeSheetState() {
        if (!ThreadGuard.isListedModel() || !SystemServiceManager.isLibraryAvailable()) {
            return 0;
        }
        if (!ThreadGuard.isSecondListedModel()) {
            return 2;
        }
        IEmopaSystemService service = SystemServiceManager.getService();
        if (service == null) {
            return 0;
        }
        try {
            return service.getDisneyWelcomeSheetSetting() == 1 ? 1 : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }
}
