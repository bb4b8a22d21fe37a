package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.RemoteException;

import com.qualcomm.listen.ListenTypes$SoundModelInfo;

import java.nio.ByteBuffer;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class SoundModelQuery {
    /**
     * The buffer's whole backing array is sent, ignoring its position and limit, so the buffer
     * must be array-backed. Null input, no library, a service below API version 9, or a
     * RemoteException all give null.
     */
    public static ListenTypes$SoundModelInfo querySoundModel(Context context, ByteBuffer soundModelToQuery) {
        if (null == soundModelToQuery) {
            return null;
        }
        ListenTypes$SoundModelInfo info = null;
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            IEmopaSystemService service = SystemServiceManager.getService();
            try {
                if (service != null && service.getApiVersion() >= 9) {
                    info = service.ListenSoundModel_query(soundModelToQuery.array());
                }
            } catch (RemoteException e) {
            }
        }
        return info;
    }
}
