/*
 * Turns LoginHelper's callbacks into a blocking wait. arm creates a one-shot latch, onStepResult
 * stores the code and releases the latch, and awaitResult blocks until then. Callers must call arm
 * before starting a step, then awaitResult.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import java.util.concurrent.CountDownLatch;

import app.util.DebugLog;

/**
 * LoginHelper#StepListenerの実装。結果の同期処理をおこなう。
 */
public class LoginSyncListener implements LoginHelper.StepListener {
    private final String tag = "LoginHelperSyncListener";

    private LoginHelper.Step operation = null;
    private CountDownLatch latch = null;
    private int result = 0;

    @Override
    public void onStepStart(LoginHelper.Step operation) {
        this.operation = operation;
    }

    @Override
    public void onStepResult(LoginHelper.Step operation, int result) {
        this.result = result;
        if (latch != null) {
            latch.countDown();
        }
    }

    public int getResult() {
        return result;
    }

    public void arm() {
        latch = new CountDownLatch(1);
    }

    public void awaitResult() {
        if (latch != null) {
            try {
                latch.await();
            } catch(InterruptedException e) {
                DebugLog.logError(tag, "InterruptedException");
            }
        }
        // With the latch cleared, a result that arrives after the wait only updates result and
        // releases nothing.
        latch = null;
    }
}
