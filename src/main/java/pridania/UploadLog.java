package pridania;

import android.util.Log;

/**
 * Logging for the data upload module; debug messages are only written when debugEnabled is set.
 */
public abstract class UploadLog {

    private static boolean debugEnabled = false;

    public synchronized static void logDebug(String tag, String msg) {
        if(debugEnabled){
            Log.d("EpsDataUploadLog:" + tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        Log.e("EpsDataUploadLog:" + tag, msg);
    }

}
