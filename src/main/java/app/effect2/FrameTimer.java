package app.effect2;

import android.os.SystemClock;

/**
 * ＵＩ関係のスレッドが描画フレームのタイミングを計るのに使われる.
 */

public class FrameTimer {

    private long initTime = 0;
    private long baseTime = 0;  // タイマ開始時間
    private long accumulated = 0;
    private long lastTick = 0; // 最後の tick() の時刻
    private long previousTick = 0;  // ひとつ前の tick() の時刻
    private boolean running = true;


    FrameTimer() {
        // While baseTime is still 0, getElapsed returns raw elapsedRealtime, which then becomes
        // the base, so elapsed time starts at 0.
        baseTime = getElapsed();
        initTime = baseTime;
    }


    public long getLastTick() {
        return lastTick;
    }


    public boolean isRunning() {
        return running;
    }


    /**
     * Gets the time in milliseconds since the timer was
     * started.
     *
     * @return current time in msec since the timer was started
     */
    public long getElapsed() {
        if (running) {
            return SystemClock.elapsedRealtime() - baseTime + accumulated;
        }
        return accumulated;
    }


    /**
     * 現在の経過時間を記録し、ひとつ前の記録を保持する.
     * @return タイマ開始時間からの経過時間のミリ秒値
     */
    public long tick() {
        previousTick = lastTick;
        lastTick = getElapsed();
        return lastTick;
    }

    
    /**
     * 定められたミリ秒以内に処理が終わった場合に所定時間の経過を待つ.
     * 処理が所定時間より遅くかかった場合は待たない.
     */
    public void sleepToFrameRate() {
        // Time is measured from the last tick. With 20 ms elapsed the thread sleeps
        // 13 ms; at 33 ms or more, or at 0, it does not sleep.
        long processTime = getElapsed() - lastTick;
        final long FRAME_RATE_INTERVAL = 33;  // ミリ秒 33 -> 30fps
        if (0 < processTime && processTime <  FRAME_RATE_INTERVAL) {
            try {
                Thread.sleep(FRAME_RATE_INTERVAL - processTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
