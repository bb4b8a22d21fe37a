package app.debug2;

import app.model.AbstractSpeechAgent;

import app.device2.LorroDorManager;
import app.device.DeviceCapabilities;
import app.db.HomesDao;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;

/**
 * コンストラクタで必ず宣言すること。
 *   super(context); ←
 */
public abstract class DebugItem {
    /**
     * Null until setStore is called; getStore returns it as it stands.
     */
    private AbstractSpeechAgent store;
    private final Context context;

    public DebugItem(Context context) {
        this.context = context;
    }

    private boolean isHeadsetPlugged(Context context) {
        int headsetPlugState = LorroDorManager.getInstance(context).getInt("KeyHeadsetPlugState", 0);
        // Only a stored value of exactly 1 counts as plugged; a missing key reads as 0.
        return 1 == headsetPlugState;
    }

    private boolean isSotoparActive() {
        return AbstractPlannerWithSotopar.isSotoparSupported();
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        // The agent becomes a speak candidate before the lock is released, while the CPU is awake.
        store.notifySpeakCandidate();
        wakeLock.release();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Returns true without any check when isSotoparEnabled is false. Otherwise the checks run in
     * order and the first failure shows its message and returns false: near home, near a speakable
     * place, then, only when isSotoparSupported is false, headset plugged and speaking with
     * earphone enabled.
     */
    protected boolean checkLaunchConditions() {
        if(DeviceCapabilities.isSotoparEnabled()) {
            if (HomesDao.isNearHomeWithFlag(getContext())) { // 自宅のフラグ処理
                showMessage(null, "ソトパーは自宅では発動できません");
                return false;
            }

            if (HomesDao.isNearSpeakablePlace(getContext())) { // 許可場所のチェック
                showMessage(null, "ソトパーはお話しできる場所では発動できません");
                return false;
            }

            if (!isSotoparActive()) { // ソトパー非対応デバイスか
                if (!isHeadsetPlugged(getContext())) {
                    showMessage(null, "ソトパーは通話スタイル有効時かイヤホン挿しているときに\n有効です。確認してください。");
                    return false;
                } else {
                    if (!isSpeakingEnabled()) {
                        showMessage(null, "イヤホン中の発話設定がOFFのため発動できません");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected Context getContext() {
        return context;
    }

    public abstract String getTitle();

    protected AbstractSpeechAgent getStore() {
        return store;
    }

    public abstract String getKey();

    protected boolean isSpeakingEnabled() {
        return AbstractPlannerWithSotopar.isSpeakWithEarphone(getContext());
    }

    /**
     * Holds a partial wake lock for waitMillis, then makes the store a speak candidate and releases
     * the lock. new Handler() binds to the calling thread's looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    protected void acquireWakeLock(long waitMillis) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");
        mWakeLock.acquire();
        new Handler().postDelayed(() -> releaseWakeLock(mWakeLock), waitMillis);
    }

    public abstract void showDialog();

    public void setStore(AbstractSpeechAgent store){
        this.store = store;
    }
}
