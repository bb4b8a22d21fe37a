/*
 * Runs one LoginHelper step on its own thread, blocking that thread until the step reports back
 * through a LoginSyncListener. Each attempt arms the listener, calls the helper method that
 * matches the Step, then waits. The loop stops on codes 0, -11, -10 or -4 (and on -8 for PUTDATA),
 * or when the attempts run out. The last code is kept for getResult. After the loop, a failed
 * GETPERM turns off the face-save preference, and -11 triggers a series of unlink attempts.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import android.content.Context;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;
import app.util.DebugLog;

/**
 * LoginHelperを利用して所定APIを指定回数、実行する
 */
public class LoginHelperThread extends Thread {
    private Context context = null;
    private LoginHelper.Step operation = null;
    private int retryCount = 0;
    /**
     * Written only at the end of run and 0 before that; callers should read it after join(), which
     * makes the write visible.
     */
    private int result;
    private String argument = null;
    /**
     * When true, the thread waits 100 ms between failed attempts.
     */
    private boolean sleepBetweenRetries;

    public LoginHelperThread(Context context, LoginHelper.Step operation, int retryCount,
            String argument) {
        this(context, operation, retryCount, argument, false);
    }

    public LoginHelperThread(Context context, LoginHelper.Step operation, int retryCount,
            String argument, boolean sleepBetweenRetries) {
        this.context = context;
        this.operation = operation;
        this.retryCount = retryCount;
        this.argument = argument;
        this.sleepBetweenRetries = sleepBetweenRetries;
    }

    public LoginHelperThread(Context context, LoginHelper.Step operation, int retryCount) {
        this(context, operation, retryCount, null, false);
    }

    public LoginHelperThread(Context context, LoginHelper.Step operation, int retryCount,
            boolean sleepBetweenRetries) {
        this(context, operation, retryCount, null, sleepBetweenRetries);
    }

    public int getResult() {
        return result;
    }

    @Override
    public void run() {
        // count is the number of attempts left, and do-while always makes at least one. Example:
        // retryCount 3 with code -1 every time gives three attempts as count goes 3→2→1→0.
        int count = retryCount;
        DebugLog.debugLog("LoginHelperThread", "thread start:" + operation.ordinal());

        LoginSyncListener listener = new LoginSyncListener();
        // A new helper per run, wired to this listener, so its callbacks release only this thread.
        LoginHelper helper = new LoginHelper(context, listener);

        do {
            DebugLog.debugLog("LoginHelperThread", "count " + count);
            // Arming before the call means a callback that fires synchronously inside the call
            // still finds a latch to count down.
            listener.arm();
            if (operation == LoginHelper.Step.GETPERM) {
                helper.getBackupPerm();
            } else if (operation == LoginHelper.Step.GETUSERNAME) {
                helper.requestUserName();
            } else if (operation == LoginHelper.Step.UNLINK) {
                helper.doUnlink();
            } else if (operation == LoginHelper.Step.CHECKDATA) {
                helper.checkBackupData();
            } else if (operation == LoginHelper.Step.UPDATETOKEN) {
                helper.updateToken();
            } else if (operation == LoginHelper.Step.PUTDATA) {
                helper.putBackupData(argument);
            } else if (operation == LoginHelper.Step.GETDATA) {
                helper.getBackupData();
            } else if (operation == LoginHelper.Step.DELETEDATA) {
                helper.deleteBackupData();
            } else if (operation == LoginHelper.Step.REGISTERFCMTOKEN) {
                helper.registerFcmToken(argument);
            } else if (operation == LoginHelper.Step.CHENABLE) {
                helper.enableLink();
            } else if (operation == LoginHelper.Step.CHDISABLE) {
                helper.disableLink();
            } else if (operation == LoginHelper.Step.CHSTATUS) {
                helper.requestChStatus();
            } else if (operation == LoginHelper.Step.ALLCLEAR) {
                helper.clearLinkSettings();
            }

            // Blocks until onStepResult fires; an interrupt is logged and the previous result is
            // kept.
            listener.awaitResult();
            // 成功またはリトライしても変わらない結果なら終了
            if (listener.getResult() == 0 ||
                    listener.getResult() == -11 ||
                    listener.getResult() == -10 ||
                    listener.getResult() == -4 ||
                    (operation == LoginHelper.Step.PUTDATA &&
                    listener.getResult() == -8)) {
                // -8 ends the loop only for PUTDATA; other steps retry on -8.
                break;
            }

            count--;
            // An interrupted sleep is swallowed and the next attempt runs.
            if (sleepBetweenRetries) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } while (count > 0);

        result = listener.getResult();
        DebugLog.debugLog("LoginHelperThread", "result:" + result);
        // Any non-zero GETPERM result stores false under the face-save preference key in the
        // default preferences.
        if (operation == LoginHelper.Step.GETPERM &&
                result != 0) {
            String key = context.getString(R.string.key_preference_face_save);
            PreferenceManager.getDefaultSharedPreferences(context).edit().
                    putBoolean(key, false).apply();

        }

        // Repeats unlink up to retryCount times until it returns 0. Example: retryCount 2 with two
        // failures gives two tries, as --count reaches 0. The result field keeps -11.
        if (result == -11) {
            DebugLog.logError("LoginHelperThread", "expired linktoken");
            count = retryCount;
            do {
                listener.arm();
                helper.doUnlink();
                listener.awaitResult();
            } while (listener.getResult() != 0 && --count > 0);
        }
    }
}
