/*
 * Emits "action_aperiodic" when a short movement follows a long quiet period. After start, the
 * first motion more than five minutes after the last event records its start time and disables the
 * watch. The matching stop emits the event when the movement lasted under two seconds and the pose
 * detector reports one of the registered poses. While the screen is on the watch is not enabled at
 * start; a screen-off broadcast enables it. The callbacks and start/stop share the stopped flag
 * and the timestamps under the object lock.
 */
package jp.co.welrirel.android.environment.catcher.robot.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import app.vellanix.VellaNixReading;

import obnovia.ObnoViaFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.device2.Logger2;

import motion.MotionListener;

import watchers.Catcher;

public class AperiodicWatcher extends Catcher implements MotionListener {

  private static final String TAG = AperiodicWatcher.class.getSimpleName();
  /**
   * Raw list filled by the static block with the Integer poses 0, 1 and 519; the int from getPose
   * is boxed before the contains check.
   */
  private static final ArrayList validStates = new ArrayList();
  private ObnoViaFacade poseDetector;
  private boolean stopped = true;
  private Context context;
  /**
   * Both start at 0, so the first motion always counts as more than five minutes after the last
   * event. A stop with no recorded start gives an interval far above two seconds.
   */
  private long motionStartTime = 0, lastEventTime = 0;

  private boolean isValidPose() {
    //Propriety of posture
    int pose = poseDetector.getPose();
    return validStates.contains(pose);
  }

  private long getMotionStartTime() {
    return motionStartTime;
  }

  /**
   * Only strictly under 2000 ms counts. For example a stop at 10 500 and a start at 9 000 give 1
   * 500, which is true; exactly 2 000 is false.
   */
  private boolean isAperiodicInterval(long stopTime, long startTime) {

    long interval = stopTime - startTime;
    Logger2.debug(TAG, "isAperiodicInterval interval: " + interval + " [ms]");

    //2s
    return 2 * 1000 > interval;
  }

  private void setMotionStartTime(long motionStartTime) {
    this.motionStartTime = motionStartTime;
  }

  @Override
  public void onMotionDetect(VellaNixReading reading, float[] status) {
    synchronized (this) {
      if(stopped || null == reading) {
        return;
      }
      Calendar calendar = Calendar.getInstance();
      long startTime = calendar.getTimeInMillis();
      startTime = Calendar.getInstance().getTimeInMillis();
      Logger2.debug(TAG, "onMotionDetect");
      // With the last event at 0 and a motion at 400 000 ms, the gap of 400 000 exceeds 300 000,
      // so the start is recorded. A motion at 200 000 after an event at 100 000 gives 100 000 and
      // leaves motionStartTime at 0, so the following stop cannot emit.
      long timeSinceLastEvent = startTime - lastEventTime;
      //300s
      if(timeSinceLastEvent > 5 * 60 * 1000) {
        //Stop watching and remember when the motion started
        getBackupRestorer().disableWatch(this);
        setMotionStartTime(startTime);
      } else {
        //Keep watching
        getBackupRestorer().enableWatch(this, TAG);
      }
    }
  }

  @Override
  public void onStopDetect(VellaNixReading reading) {
    synchronized (this) {
      if(stopped || null == reading) {
        return;
      }
      Calendar calendar = Calendar.getInstance();
      long stopTime = calendar.getTimeInMillis();
      Logger2.debug(TAG, "onStopDetect");
      // A value of zero here means the motion began within five minutes of the last event, or no
      // motion was seen.
      long motionStartTime = getMotionStartTime();
      //Determine Aperiodic Event
      if(isAperiodicInterval(stopTime, motionStartTime)) {
        //event type
        if(isValidPose()) {
          String actionType = "action_aperiodic";
          long timeStamp = stopTime;
          //Notify the manager
          emit(actionType, null, timeStamp);
          // Only an emitted event moves lastEventTime, which opens the next five-minute window.
          lastEventTime = timeStamp;
        }
      }
      // The watch is re-enabled after every stop, whether or not an event was emitted, and the
      // start time is cleared so the next stop needs a fresh motion.
      getBackupRestorer().enableWatch(this, TAG);
      //Initialize initial motion time
      setMotionStartTime(0);
    }
  }

  @Override
  public int init(Context context) {
    Logger2.debug(TAG, "init");
    this.context = context;
    // init must run before any stop callback can reach isValidPose, which reads this detector.
    poseDetector = new ObnoViaFacade(context);
    return 0;
  }

  @Override
  public int start() {
    Logger2.debug(TAG, "start");
    synchronized (this) {
      stopped = false;
    }
    //When starting, start only after determining the screen state(ON/OFF)
    if(!((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
      //Startup watcher
      getBackupRestorer().enableWatch(this, TAG);
    }
    //Register the ScreenOn/Off screen broadcast reception related object
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    // The receiver is registered on every start and unregistered in stop, so start and stop are
    // expected to alternate.
    context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
    return 0;
  }

  @Override
  public int stop() {
    Logger2.debug(TAG, "stop");
    //Release reception of the ScreenOn/Off broadcast
    context.unregisterReceiver(screenReceiver);
    //Post-release
    synchronized (this) {
      //Stop flag up
      stopped = true;
      getBackupRestorer().removeWatcher(this);
      getBackupRestorer().addWatcher(this);
    }
    return 0;
  }

  /**
   * Receives the screen-on/off broadcast Intents.
   */
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      //Process by the received event type
      String action = intent.getAction();
      // On screen on, the watcher is added and then removed from the BackupRestorer; stop makes
      // the same two calls in the opposite order.
      if(Intent.ACTION_SCREEN_ON.equals(action)) {
        getBackupRestorer().addWatcher(AperiodicWatcher.this);
        getBackupRestorer().removeWatcher(AperiodicWatcher.this);
      //When the screen is turned off, start the watcher
      } else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
        //Start motion watcher
        getBackupRestorer().enableWatch(AperiodicWatcher.this, TAG);
      }
    }
  };

  /**
   * 静的コンストラクタ
   */
  static {
    //Register effective pose
    validStates.addAll(Arrays.asList(0, 1, 519));
  }
}
