/*
 * Decides whether speech is quiet by sampling input volume for three seconds and comparing it with
 * a threshold. The constructor chooses the threshold once from a per-device table keyed by the
 * product device system property. Any device not listed gets 15.0.
 */
package app.speech2;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;
import app.util.DebugLog;

/**
 * 小声を判定するクラス
 */
public class SoftVoiceDetector {

    final String tag = "SoftVoiceDetector";

    private float threshold = 15.0f;

    private ListenerRequest volumeSampler;

    private HashMap deviceThresholds;

    /**
     * @param context Contextオブジェクト
     * @param mainHandler メインスレッドのHandleオブジェクト
     */
    SoftVoiceDetector(Context context, Handler mainHandler) {
        // An anonymous HashMap subclass filled by an instance initializer, holding a single device
        // entry.
        this.deviceThresholds = new HashMap<String, Float>() {
            {
                put("SG402SH", 3.0f);
            }
        };

        String deviceName = SystemPropertyReader.getString("ro.product.device");

        // デバイス設定が存在すれば、その値を使用する。
        loadThreshold(deviceName);

        this.volumeSampler = new ListenerRequest(context, mainHandler);
    }

    /**
     * Requires both a non-Lite edition and volume sampling support from ListenerRequest.
     */
    public static boolean isAvailable(Context context) {
        return !EditionUtility.isLiteEdition(context) &&
                ListenerRequest.isSupported(context);
    }

    /**
     * 小声判定用の閾値をロード
     */
    private void loadThreshold(String deviceName) {
        if (this.deviceThresholds.containsKey(deviceName)) {
            this.threshold = (Float)this.deviceThresholds.get(deviceName);
        } else {
            this.threshold = 15.0f;
        }
    }

    float getThreshold() {
        return this.threshold;
    }

    /**
     * 小声の場合は、trueが返る。
     * @return 小声の場合はtrue, そうでなければfalse
     */
    public boolean isSoftVoice() {

        // 音声をサンプリングする。
        float vol = this.volumeSampler.measureVolume(3 * 1000);

        // A volume equal to the threshold counts as soft. With the default 15.0, a sample of 15.0
        // returns true and 15.1 returns false.
        if (vol <= this.getThreshold()) {
            DebugLog.debugLog(tag, "isSoftVoice:true " + vol + " <= " + this.getThreshold());
            return true;
        }
        else {
            DebugLog.debugLog(tag, "isSoftVoice:false " + vol + " <= " + this.getThreshold());
            return false;
        }
    }
}
