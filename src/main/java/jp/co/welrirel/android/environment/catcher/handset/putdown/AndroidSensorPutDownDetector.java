/*
 * Detects that the handset has been put down, using Android sensors in stages. start arms a tilt
 * sensor, and a tilt event begins the sequence. If the screen is on and unlocked, it first waits
 * up to 5 seconds for a local screen-off broadcast. It then holds a partial wake lock and streams
 * orientation until the device is still, either after ten steady readings or when the stationary
 * trigger sensor fires. Still readings go to an AngleChecker chosen per device; a detect or cancel
 * result stops the stream and re-arms tilt. stop sets mStopped and tears down sensors, trigger and
 * wake lock.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

import app.device2.Logger2;
import app.keyguard.KeyguardStateHelper;
import app.util.DebugLog;
import app.util.SpeechAlert;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dock.DockAvailability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.OrientationListener;
import jp.co.welrirel.android.systemwrapper.OrientationSensor;

class AndroidSensorPutDownDetector implements PutDownDetector, OrientationListener, SensorEventListener {

    /**
     * At most one pending timeout: each scheduler cancels the previous Timer before replacing it,
     * and TimerTask bodies run on the Timer's own thread.
     */
    private Timer mTimer;

    private Context mContext;

    private OrientationSensor sensorHelper;

    /**
     * Created in the constructor with new Handler(), so it is bound to the constructing thread's
     * Looper, which that thread must have; it is passed to the orientation registration.
     */
    private Handler mHandler;

    /**
     * Epoch milliseconds of the last startSensor, read by the 5-minute limit in
     * onOrientationChanged.
     */
    private long mRegisteredAt = 0;

    private final PutDownListener mListener;

    private AngleChecker mAngleChecker;

    private PowerManager.WakeLock mWakelock;

    /**
     * Tracks whether triggerListener is currently requested, so setStationaryListener neither
     * requests twice nor cancels when nothing is pending.
     */
    private boolean mStationaryRegistered = false;

    /**
     * Starts true, so tilt and stationary registration do nothing before start.
     */
    private boolean mStopped = true;

    /**
     * Set by ten steady samples or by the stationary trigger; after that, samples go to the angle
     * checker instead of checkStable.
     */
    private boolean mStationary = false;

    private float[] mRotationMatrix = new float[16];

    /**
     * The last values and this count feed checkStable. waitForStationary zeroes them, so the first
     * sample is compared against (0, 0, 0).
     */
    private int mStableCount = 0;

    private double mLastPitch = 0;

    private double mLastRoll = 0;

    private double mLastYaw = 0;

    private final SensorManager sensorManager;

    private ToneGenerator mToneGenerator;

    private TriggerEventListener triggerListener;

    public AndroidSensorPutDownDetector(Context context, PutDownListener listener) {
        this.mContext = context;
        this.sensorHelper = new OrientationSensor(context);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.triggerListener = createTriggerListener();
        // Acquired in waitForStationary and released on each stop path, so the CPU stays awake
        // only while the orientation stream runs.
        this.mWakelock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AndroidSensorPutDownDetector");
        this.mHandler = new Handler();
        this.mListener = listener;
        this.mAngleChecker = createAngleChecker();
        this.mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
    }

    /**
     * 置いた状態の検出を開始します。
     */
    private synchronized void startDetection() {
        Logger2.debug(getName(), "startPutDownDetection() mStopped: " + mStopped + "->false");
            // The guard keeps a second start from registering the tilt listener again.
            if (mStopped) {
                mStopped = false;
                setTiltListener(true);
            }
    }

    /**
     * 置いた状態の検出を停止します。
     */
    private synchronized void stopDetection() {
        Logger2.debug(getName(), "stopPutDownDetection() mStopped: " + mStopped + "->true");
            if (!mStopped) {
                // The flag is set before teardown, so callbacks that check it stop acting while
                // sensors are being removed.
                mStopped = true;
                stopSensor();
                setStationaryListener(false);
                setTiltListener(false);
                releaseWakeLock();
            }
    }

    private synchronized void startSensor() {
        // The checker is reset before registration, so the first sample already sees zeroed
        // counters and an empty history.
        mAngleChecker.onStart();
        Logger2.debug(getName(), "startSensor() register sensor :listener="+this.toString());
        sensorHelper.registerListener(this, mHandler);
        mRegisteredAt = System.currentTimeMillis();
    }

    private void stopSensor() {
        if (sensorHelper != null) {
            Logger2.debug(getName(), "stopSensor() unregister sensor :listener="+this.toString());
            sensorHelper.unregisterListener(this);
        }
        // Zero disables the 5-minute limit until the next startSensor.
        mRegisteredAt = 0;
        synchronized (this) {
            // This pushes the checker's counters past their trigger value, so samples arriving
            // after unregistering cannot report a result.
            mAngleChecker.onStop();
        }
    }

    @Override
    public String getName() {
        return "AndroidSensorPutDownDetector";
    }

    @Override
    public void setClientActive(boolean active, String client) {
    }

    @Override
    public boolean isOscillating() {
        return false;
    }

    @Override
    public void onOrientationChanged(double pitch, double roll, double yaw) {
        if (AbstractSensorAngleChecker.debug) { Logger2.debug(getName(), "onOrientationChanged() :listener="+this.toString()); }
        synchronized (this) {
            // A sample after stop tears everything down; the setTiltListener(true) below registers
            // nothing, because setTiltListener checks mStopped.
            if (mStopped) {
                Logger2.debug(getName(), "onSensorChanged() sensor already stop requested");
                mAngleChecker.onStop();
                stopSensor();
                releaseWakeLock();
                setTiltListener(true);
                return;
            }
        }

        // 最大登録期間（5分）を強制する
        if (mRegisteredAt > 0 && System.currentTimeMillis() - mRegisteredAt > 5 * 60 * 1000) {
            Logger2.error(getName(), "onSensorChanged() sensor has registered long time at " +
                    new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US).format(new Date(mRegisteredAt)) +
                    ". force stop.");
            stopSensor();
            releaseWakeLock();
            setTiltListener(true);
            return;
        }

        Logger2.debug(getName(), "onOrientationChanged() " + "pitch:"+pitch+" roll:"+roll+" yaw:"+yaw);

        // The two phases are distinct: samples first only measure steadiness, and angles are
        // judged only once mStationary is set.
        if (!mStationary) {
            checkStable(pitch, roll, yaw);
        } else {
            onAngleResult(pitch, roll, yaw);
        }
    }

    /**
     * 角度の条件を満たしていればイベントを通知します。
     *
     * @param pitch
     * @param roll
     * @param yaw
     */
    private void onAngleResult(double pitch, double roll, double yaw) {
        // Both end results stop the stream, drop the wake lock and re-arm tilt, so the next tilt
        // restarts the whole sequence; any other value leaves the stream running.
        int result = mAngleChecker.update(pitch, roll, yaw);
        switch (result) {
            case 1: // 検出
                if (SpeechAlert.isEnabled()) {
                    mToneGenerator.startTone(42, 200);
                }
                mListener.onPutDown();
                // setClientActive is empty in this class, so this call has no effect here.
                setClientActive(true, "anglechecker");
                Logger2.debug(getName(), "onSensorChanged() horizontal # stop sensor");
                stopSensor();
                releaseWakeLock();
                setTiltListener(true);
                break;

            case 2: // キャンセル
                Logger2.debug(getName(), "onSensorChanged() other # stop sensor");
                setClientActive(false, "anglechecker");
                stopSensor();
                releaseWakeLock();
                setTiltListener(true);
                break;

            default:
        }
    }

    /**
     * 静置状態かどうかを判断します。
     * 前のセンサの値を利用します。
     * mStableCount を一定の回数カウントアップすると、静置と判断して mStationary フラグを ON にします。
     *
     * @param pitch
     * @param roll
     * @param yaw
     * @see #onOrientationChanged
     */
    private void checkStable(double pitch, double roll, double yaw) {
        // A sample is steady when pitch and roll each moved less than 1.0 and yaw less than 10.0
        // since the previous one. For example, pitch 10.0 then 10.5 counts as steady, while 10.0
        // then 11.2 resets the count to 0.
        if (Math.abs(mLastPitch - pitch) < 1.0 &&
                Math.abs(mLastRoll - roll) < 1.0 &&
                Math.abs(mLastYaw - yaw) < 10.0) {
            mStableCount++;
            DebugLog.debugLog("AndroidSensorPutDownDetector", "checkStable mStableCount:"+mStableCount);
            // Ten consecutive steady samples mark the device still, and the stationary trigger is
            // cancelled because it is no longer needed.
            if (mStableCount == 10) {
                mStationary = true;
                setStationaryListener(false);
            }
        } else {
            mStableCount = 0;
        }
        // The previous values are always replaced, so steadiness is judged from sample to sample,
        // not against the first one.
        mLastPitch = pitch;
        mLastRoll = roll;
        mLastYaw = yaw;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
            // Tilt events that arrive after stop are ignored.
            if (mStopped) {
                Logger2.debug(getName(), "onSensorChanged " + (event == null ? "" : "type "+event.sensor.getType()+" ") + "Already stopped.");
                return;
            }

            // 22: TYPE_TILT_DETECTOR
            if (event.sensor.getType() == 22) {
                Logger2.debug(getName(), "onSensorChanged(TYPE_TILT_DETECTOR)");
                if (SpeechAlert.isEnabled()) {
                    mToneGenerator.startTone(27, 200);
                }
                // Tilt is unregistered first, so further tilt events cannot restart the wait while
                // one is in progress.
                setTiltListener(false);
                waitForScreenOff();
            }
    }

    @Override
    public void start() {
        startDetection();
    }

    @Override
    public void stop() {
        stopDetection();
    }

    private void waitForScreenOff() {
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // The loop body runs once; break skips the locked-or-screen-off path, so exactly one of
        // the two branches runs.
        do {
            // With the screen on and not locked, measuring waits for screen-off; otherwise it
            // starts at once.
            if (! KeyguardStateHelper.isLockedOutsideCall(mContext) && pm.isInteractive()) {
                DebugLog.debugLog("AndroidSensorPutDownDetector", "waitSpeakableState: wait for screen off");
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mScreenOffReceiver, intentFilter);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
                mTimer = new Timer();
                // If no screen-off arrives within 5000 ms, the receiver is removed and tilt is
                // re-armed, so the sequence starts over on the next tilt.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DebugLog.debugLog("AndroidSensorPutDownDetector", "waitSpeakableState: timeout");
                        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScreenOffReceiver);
                        setStationaryListener(false);
                        setTiltListener(true);
                    }
                }, 5000L);
                break;
            }
            DebugLog.debugLog("AndroidSensorPutDownDetector", "waitSpeakableState: lock screen or screen off");
            waitForStationary();
            setStationaryListener(true);
        } while (false);
    }

    private void waitForStationary() {
        // The steadiness state is reset so that an earlier run cannot carry its count or last
        // sample over.
        mStationary = false;
        mStableCount = 0;
        mLastPitch = 0;
        mLastRoll = 0;
        mLastYaw = 0;
        // The wake lock is taken before the stream starts, so it covers both the steadiness phase
        // and the angle phase.
        acquireWakeLock();
        startSensor();
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
            mTimer = new Timer();
            // After 11000 ms without stillness, the stream stops and tilt is re-armed. If
            // stillness was reached, the task does nothing, and the angle checker or the 5-minute
            // limit ends the stream.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (! mStationary) {
                        DebugLog.debugLog("AndroidSensorPutDownDetector", "waitStationary: timeout stopSensor()");
                        stopSensor();
                        releaseWakeLock();
                        setTiltListener(true);
                    }
                }
            }, 11000L);
    }

    private TriggerEventListener createTriggerListener() {
        return new TriggerEventListener() {
            @Override
            public void onTrigger(TriggerEvent event) {
                // 静置状態を検出した場合
                synchronized (AndroidSensorPutDownDetector.this) {
                    // This locks the same monitor as the stopped check in onOrientationChanged, so
                    // a trigger arriving after stop cannot set mStationary.
                    if (mStopped) {
                        Logger2.debug(getName(), "onSensorChanged " + (event == null ? "" : "type "+event.sensor.getType()+" ") + "Already stopped.");
                        return;
                    }
                    if (event != null) {
                        Logger2.debug(getName(), "onVellaNixChanged type " + event.sensor.getType());
                        if (event.sensor.getType() == Sensor.TYPE_STATIONARY_DETECT) {
                            Logger2.debug(getName(), "onVellaNixChanged type :TYPE_STATIONARY_DETECT");
                            // Stillness reached this way shares mStationary with the ten-sample
                            // route in checkStable; whichever comes first switches to angle
                            // judging.
                            setStationaryListener(false);
                            mStationary = true;
                        }
                    }
                }
            }
        };
    }

    private void acquireWakeLock() {
        if (mWakelock != null && !mWakelock.isHeld()) {
            mWakelock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
        }
    }

    private AngleChecker createAngleChecker() {
        AngleChecker checker;
        // The first matching condition wins, so the edition check outranks special model and dock,
        // and DefaultAngleChecker covers the rest.
        if (EditionUtility.isNfpEdition(mContext)) {
            checker = new NfpAngleChecker();
        } else if (EditionUtility.isSpecialModel()) {
            checker = new SpecialModelAngleChecker(mContext);
        } else if (DockAvailability.isAvailable(mContext)) {
            checker = new DockAngleChecker(mContext);
        } else {
            checker = new DefaultAngleChecker();
        }
        return checker;
    }

    private void setStationaryListener(boolean stationary) {
        Logger2.debug(getName(), "setPutDownListener(" + stationary + ")");
        if (sensorManager == null) {
            return;
        }
        if (stationary) {
            // A request is made only when none is pending and detection is started. If the sensor
            // is missing or the request fails, the flag stays false and stillness can still come
            // from checkStable.
            if (!mStationaryRegistered && !mStopped) {
                Sensor stationarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT);
                if (stationarySensor == null) {
                    Logger2.error(getName(), "There is no StationarySensor");
                    return;
                }
                Logger2.debug(getName(), "registerListener(TYPE_STATIONARY_DETECT)");
                if (!sensorManager.requestTriggerSensor(triggerListener, stationarySensor)) {
                    Logger2.error(getName(), "StationarySensor can not use");
                    return;
                }
                mStationaryRegistered = true;
            }
        } else {
            if (mStationaryRegistered) {
                Logger2.debug(getName(), "unregisterListener(TYPE_STATIONARY_DETECT)");
                sensorManager.cancelTriggerSensor(triggerListener, sensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT));
                mStationaryRegistered = false;
            }
        }
    }

    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The 5-second timeout is cancelled and the receiver removed before measuring starts,
            // so the timeout cannot re-arm tilt mid-measurement.
            if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(action)) {
                DebugLog.debugLog("AndroidSensorPutDownDetector", "waitSpeakableState: screen off");
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = null;
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScreenOffReceiver);
                waitForStationary();
                setStationaryListener(true);
            }
        }
    };

    private void setTiltListener(boolean tilt) {
        if (sensorManager == null) {
            return;
        }
        if (tilt) {
            // Tilt is registered only while started; a missing tilt sensor leaves detection with
            // no entry point until restarted.
            if (!mStopped) {
                // 22: TYPE_TILT_DETECTOR
                Sensor tiltSensor = sensorManager.getDefaultSensor(22);
                if (tiltSensor == null) {
                    Logger2.error(getName(), "There is no TiltSensor");
                    return;
                }
                Logger2.debug(getName(), "registerListener(TYPE_TILT_DETECTOR)");
                sensorManager.registerListener(this, tiltSensor, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            Logger2.debug(getName(), "unregisterListener(TYPE_TILT_DETECTOR)");
            // unregisterListener with no sensor argument removes this listener from every sensor
            // it was registered for on this SensorManager.
            sensorManager.unregisterListener(this);
        }
    }
}
