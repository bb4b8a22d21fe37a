/*
 * Reports whether an audio stream is active by asking the system service when SystemServiceManager
 * says the library is available, and by calling AudioSystemWrapper directly otherwise.
 */
package jp.co.welrirel.android.systemwrapper;

import android.os.RemoteException;

import jp.co.welrirel.android.emopar.library.AudioSystemWrapper;

public abstract class AudioStreamUtil {
    public static boolean isStreamActive(int streamType, int type){
        boolean isActive = false;
        try {
            if(SystemServiceManager.isLibraryAvailable()) {
                isActive = SystemServiceManager.getService()
                        .isStreamActiveOnAudioSystemWrapper(streamType, type);
            }else{
                isActive = AudioSystemWrapper.isStreamActive(streamType, type);
            }
        }catch (RemoteException e) {
            e.printStackTrace();
        }catch (NoClassDefFoundError e) {
            // 否定系の実装になっているので何もせず
        }
        return isActive;
    }
}
