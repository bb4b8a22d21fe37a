/*
 * Counts orientation samples against a subclass angle rule and reports detect, cancel or keep
 * waiting. onStart arms both counters and a fresh history. update passes each sample through
 * checkAngles into isPutdownAngle. onStop pushes both counters past the trigger value, so later
 * updates return 3.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

import app.device2.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractSensorAngleChecker implements AngleChecker {

    /**
     * One int[]{pitch, roll} per update since the last onStart; it is created only there and
     * printed by logAngles.
     */
    private List history;
    /**
     * 角度条件を満たした回数（10 で検出）
     */
    private int mPutDownCout = 11;
    /**
     * 角度条件を満たさなかった回数（10 でキャンセル）
     */
    private int mCancelCout = 11;

    public static boolean debug = false;

    private boolean checkAngles(double pitch, double roll, double yaw) {
        int pi = Math.abs((int)pitch);
        int ro = Math.abs((int)roll);
        history.add(new int[]{pi, ro});
        if (debug) { Logger2.debug("AbstractSensorAngleChecker", "MotionDetect.isPutdownSatisfy() " + "pitch:"+pi+" roll:"+ro); }
        return isPutdownAngle(pi, ro);
    }

    /**
     * Gets the absolute value after truncation toward zero, so pitch -2.7 arrives as 2; yaw is
     * never passed.
     */
    protected abstract boolean isPutdownAngle(int pi, int ro);

    @Override
    public int update(double pitch, double roll, double yaw) {
        // 1: 検出, 2: キャンセル, 3: 判定継続
        int ret = 3;
        if (checkAngles(pitch, roll, yaw)) {
            // These counts are totals, not runs: a failing sample does not reset this one, so the
            // tenth passing sample after onStart returns 1 even with failures in between, and the
            // equality test matches only once.
            if (++mPutDownCout == 10) {
                logAngles("DETECT");
                ret = 1;
            }
        } else {
            if (++mCancelCout == 10) {
                logAngles("CANCEL");
                ret = 2;
            }
        }
        return ret;
    }

    private void logAngles(String header) {
        String state = "";
        for (Iterator i = history.iterator(); i.hasNext();) {
            int[] entry = (int[]) i.next();
            state += Arrays.toString(entry);
        }
        Logger2.debug("AbstractSensorAngleChecker", header + " (pitch, roll)="+state);
    }

    @Override
    public void onStart() {
        mPutDownCout = 0;
        mCancelCout = 0;
        history = new ArrayList();
    }

    @Override
    public void onStop() {
        mPutDownCout = 11;
        mCancelCout = 11;
    }

}
