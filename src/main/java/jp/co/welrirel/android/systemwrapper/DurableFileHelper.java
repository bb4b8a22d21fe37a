/*
 * Finds the durable file path, through the system service when the library check passes and from
 * the library's DurableFile class otherwise.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopar.library.DurableFile;

public abstract class DurableFileHelper {
    /**
     * 耐久ファイルパスを取得する。取得できない場合はnullを返却する。
     *
     * @return 耐久ファイルパス
     */
    public static String getDurableFilePath(Context mContext) {
        String path = null;
        try {
            if (SystemServiceManager.checkLibraryAvailable(mContext)) {
                IEmopaSystemService service = SystemServiceManager.getService();
                path = service.getPathOnDurableFile();
            } else {
                path = DurableFile.getPath();
            }
        } catch (NullPointerException | NoClassDefFoundError | RemoteException e) {
            DebugLog.logDebug("DurableFileWrapper", e.getMessage());
        }
        return path;
    }
}
