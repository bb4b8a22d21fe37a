/*
 * Bridges the five named watchers of the BackupRestorer singleton to this catcher's event
 * dispatch. onCatcherStart creates the oscillation facade, a partial wake lock and two type-4
 * parameter objects. It applies the first parameter object and registers the watchers with this
 * object as listener. onCatcherStop applies the second parameter object, unregisters the watchers
 * and then runs the base class stop. Each watcher notification becomes a bundle passed to
 * dispatchEvent under the catcher name "Robot". The running flag is read and written only inside
 * the synchronized start and stop, so a repeated start or stop skips the apply and register steps.
 */
package jp.co.welrirel.android.environment.catcher.robot;

import app.device2.Logger2;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;

import app.vellanix.VellaNixFacade;
import app.vellanix.VellaNixParamEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import watchers.BackupRestorer;

public class RobotCatcher extends AbstractCatcher implements BackupRestorer.WatcherListener {

  private static final String TAG = RobotCatcher.class.getSimpleName();
  private VellaNixFacade oscillator;
  /**
   * True between a start that applied and registered and the next stop; it keeps the same watchers
   * from being registered twice.
   */
  private boolean running = false;

  //
  // List of watchers related to this Catcher
  //
  private final List<String> watchers = new ArrayList<String>() {{
    // These names are registered and unregistered together on start and stop; onCommand can toggle
    // single entries on their own.
    add(BackupRestorer.WATCHER_1);
    add(BackupRestorer.WATCHER_2);
    add(BackupRestorer.WATCHER_3);
    add(BackupRestorer.WATCHER_4);
    add(BackupRestorer.WATCHER_5);
  }};

  //
  // Related to WakeLock
  //
  private PowerManager.WakeLock wakeLock = null;

  public static String getCatcherName() {
    return "Robot";
  }

  @Override
  public int getCatcherType() {
    return 0;
  }
  @Override
  public synchronized int onCatcherStart() {
    //Create required objects
    oscillator = new VellaNixFacade(getContext());
    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // The lock is created here and nowhere else, so onWatcherNotify depends on onCatcherStart
    // having run first.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

    //Parameter applied while running
    VellaNixParamEx fixParam = new VellaNixParamEx(getContext());
    fixParam.setType(4);
    int[] fixValues = new int[16];
    fixValues[1] = 2;
    fixParam.setValues(fixValues);

    //Parameter applied on stop (the same value array is reused)
    stopParam = new VellaNixParamEx(getContext());
    stopParam.setType(4);
    fixValues[1] = 0;
    stopParam.setValues(fixValues);

    if(!running){
      Logger2.debug(TAG, "start()");
      try{
        //Start the motion sensor
        Logger2.debug(TAG, "set oscillation-param");
        // A RemoteException is only printed, and registration and the running flag still go ahead.
        oscillator.applyParam(fixParam);
      }catch(RemoteException re){re.printStackTrace();}

      //Obtain the watcher manager instance
      BackupRestorer.getInstance(getContext(), getSensor()).registerWatchers(getContext(), watchers, this);
      running = true;
    }
    return 0;
  }

  private VellaNixParamEx stopParam;
  @Override
  public synchronized int onCatcherStop() {

    // If onCatcherStart never ran, running is false, so oscillator and stopParam are not touched here.
    if(running){
      Logger2.debug(TAG, "stop()");
      try{
        Logger2.debug(TAG, "clear oscillation-param");
        // As on start, a failed apply is printed and unregistering still runs.
        oscillator.applyParam(stopParam);
      }catch(RemoteException re){re.printStackTrace();}
      BackupRestorer.getInstance(getContext(), getSensor()).unregisterWatchers(watchers, this);
      running = false;
    }
    //Finalizing processing
    super.onCatcherStop();
    return 0;
  }

  @Override
  public void onWatcherNotify(String action, Bundle info, long timeStamp) {
    Logger2.debug(TAG, "onWatcherManagerNotify() action:["+action+"]");
    //Hold the WakeLock while dispatching the event
    PowerManager.WakeLock heldLock = wakeLock;
    // Acquire and release bracket the dispatch so the CPU stays awake while the event is handed
    // on.
    heldLock.acquire();
    //Create a bundle for dispatching
    Bundle byMsg = new Bundle();
    byMsg.putString("event_action", action);
    byMsg.putLong("event_time", timeStamp);
    //Some watchers have additional info
    if(null != info){
      // Only a put-down notification carries its orientation across; for example a
      // "horizontal_back" value passes through, while info sent with any other action is dropped.
      if(info.containsKey("orientation") && action.equals("action_putdown")) {
        byMsg.putString("orientation", info.getString("orientation"));
      }
    }
    //send it!
    dispatchEvent(RobotCatcher.getCatcherName(), byMsg);
    heldLock.release();
  }

  @Override
  public int onCommand(String command, Bundle extra) {
    // Only "watcher_control" is handled, and other commands still return 0. A missing
    // "watcher_active" key reads as false, so the named watcher is unregistered.
    if("watcher_control".equals(command)) {
      String watcherName = extra.getString("watcher_name");
      boolean isActivate = extra.getBoolean("watcher_active");
            BackupRestorer restorer = BackupRestorer.getInstance(getContext(), getSensor());
      if(isActivate) {
        Logger2.debug(TAG, "WatcherControl[Active]: " + watcherName);
        restorer.registerWatchers(getContext(), Collections.singletonList(watcherName),
            RobotCatcher.this);
      }
      else {
        Logger2.debug(TAG, "WatcherControl[Deactive]: " + watcherName);
        restorer.unregisterWatchers(Collections.singletonList(watcherName), RobotCatcher.this);
      }
    }
    return 0;
  }

}
