/*
 * Forwards a custom lid-switch broadcast to one listener callback. registerLidListener must run
 * before broadcasts can arrive. unregisterLidListener unregisters and drops the listener, so a
 * late delivery is ignored. Calling it without a prior register makes Context.unregisterReceiver
 * throw IllegalArgumentException.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LidSwitchReceiver extends BroadcastReceiver {
  private Context context;
  private LidSwitchListener listener;

  public interface LidSwitchListener {
    void onLidSwitched();
  }

  public LidSwitchReceiver(Context context, LidSwitchListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public void registerLidListener() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED");
    // RECEIVER_EXPORTED lets broadcasts sent from other apps, including the system, reach this
    // receiver.
    context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
  }

  public void unregisterLidListener() {
    context.unregisterReceiver(this);
    if (listener != null) {
      listener = null;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED")) {
      if (listener != null) {
        listener.onLidSwitched();
      }
    }
  }
}
