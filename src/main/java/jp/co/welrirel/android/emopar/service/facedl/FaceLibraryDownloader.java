/*
 * Reports whether the Play Services face detector is operational by building a detector from the
 * given context, reading isOperational and releasing the detector at once. Each call builds a
 * fresh detector, so each call reflects the current state.
 */
package jp.co.welrirel.android.emopar.service.facedl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.vision.face.FaceDetector;

/**
 * FACE API を DL する
 */
class FaceLibraryDownloader {

    private static final String TAG = "FaceLibraryDownloader";

    private static final boolean DEBUG_BUILD = "eng".equals(Build.TYPE);

    private Context context;

    FaceLibraryDownloader(final Context context) {
        if (DEBUG_BUILD) Log.v(TAG, " FaceLibraryDownloader start");

        this.context = context;
    }

    /**
     * Face Library がダウンロード済みかを返す。
     *
     * @return true: Face Library がダウンロード・インストール済み, false: Face Library 未ダウンロードや利用不可
     */
    boolean isFaceLibraryReady() {
        if (DEBUG_BUILD) Log.v(TAG, "Face Library Download start");

        boolean ret = false;
        // FaceAPI ライブラリ ダウンロード開始
        FaceDetector detector = new FaceDetector.Builder(context).build();

        // False while the detector's dependencies are still unavailable, which the warning below
        // logs.
        ret = detector.isOperational();
        if (!ret) {
            Log.w(TAG, "(faceDetectorPrepare)Face detector dependencies are not yet available.");
        }

        // Released on both outcomes, so the throwaway detector holds nothing after the check.
        detector.release();

        if (DEBUG_BUILD) Log.v(TAG, "faceDetectorPrepare() end ret=" + ret);
        return ret;
    }
}
