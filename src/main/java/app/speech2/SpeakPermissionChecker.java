/*
 * Decides whether speech output is allowed by combining vehicle, home-proximity, keyguard,
 * top-activity and audio checks from helper classes on one stored Context. canSpeak() first rules
 * out riding in a car or train. It then allows speech when isDriving() holds or the device is near
 * any stored home. The other methods are independent queries that callers may combine.
 */
package app.speech2;

import app.db.HomesDao;
import app.db.VehicleTypeStore;
import app.keyguard.KeyguardStateHelper;
import app.util.DebugLog;
import jp.co.welrirel.android.systemwrapper.ActivityNameProbe;

import android.content.Context;
import android.media.AudioManager;

import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;

/**
 * スピーク権を持っているかどうか確認する。
 *
 */
public class SpeakPermissionChecker {

    private Context context;

    public SpeakPermissionChecker(Context cont) {
        this.context = cont;
    }

    /**
     * スピーク権を持っているかどうかのメインのロジック。
     * @return 　スピーク権あればtrue、なければfalseを返す。
     */
    public boolean canSpeak() {
        if (VehicleTypeStore.isCarOrTrain(context)) {
            DebugLog.debugLog("SpeakPermission", "isInHome: isRideVehicle = true");
            return false;
        }
        // isDriving() returns HomesDao.isNearHomeWithFlag, so permission comes from one of two
        // home checks. The vehicle check runs first because it overrides both.
        return (isDriving() ? true : HomesDao.isNearAnyHome(context));
    }
    /**
     * {@link HomesDao#isNearHomeWithFlag(Context)}の結果を返す。
     */
    public boolean isDriving() {
        return HomesDao.isNearHomeWithFlag(context);
    }

    /**
     * ロック状態の場合、またはフルスクリーンのガジェットのアクティビティにいる場合、trueを返す
     */
    public boolean isInFullScreenGadget() {
        // This compares the top activity from ActivityNameProbe with the fully qualified class name of
        // FullScreenActivityGadgetView.
        return KeyguardStateHelper.isLockedOutsideCall(context)
                || (FullScreenActivityGadgetView.class.getName().equals(getTopPackage(context)));
    }

    /**
     * {@link KeyguardStateHelper#isKeyguardLocked(Context)}の結果を返す。
     */
    public boolean isKeyguardLocked() {
        return KeyguardStateHelper.isKeyguardLocked(context);
    }

    /**
     * 再生中の音楽があった場合にtrueを返す
     */
    public boolean isMusicActive() {
        // The audio service is looked up on every call rather than cached.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    /**
     * 常にtrueを返す。
     */
    public boolean isAvailable() {
        return true;
    }

    private String getTopPackage(Context cont) {
        return new ActivityNameProbe(cont).getTopActivityName();
    }
}
