/*
 * Registers LidSwitchReceiver with a callback that counts calls, then sends the lid action and an
 * unrelated action. It unregisters and sends the lid action again. The count changes only for the
 * lid action while the receiver is registered.
 */
package app.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The lid switch broadcast reaches the listener only while the receiver is registered. */
@RunWith(RobolectricTestRunner.class)
public class LidSwitchReceiverTest {

  private static final String ACTION = "jp.co.welrirel.android.intent.action.LID_SWITCH_CHANGED";

  /**
   * Counts callback calls; JUnit creates a new instance for each test, so it starts at 0.
   */
  private int switched;

  @Test
  public void forwardsLidSwitchWhileRegistered() {
    Context context = RuntimeEnvironment.getApplication();
    LidSwitchReceiver receiver = new LidSwitchReceiver(context, () -> switched++);

    receiver.registerLidListener();
    context.sendBroadcast(new Intent(ACTION));
    context.sendBroadcast(new Intent("jp.co.welrirel.android.intent.action.OTHER"));
    ShadowLooper.idleMainLooper();
    // The unrelated action is not counted, so the one lid broadcast gives exactly 1.
    assertEquals(1, switched);

    receiver.unregisterLidListener();
    context.sendBroadcast(new Intent(ACTION));
    ShadowLooper.idleMainLooper();
    // Still 1, because the broadcast sent after unregistering does not reach the callback.
    assertEquals(1, switched);
  }
}
