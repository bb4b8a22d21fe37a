/*
 * Registers BezelEffectState's receiver, sends it bezel effect broadcasts, and reads the states
 * back with waitForStartState and waitForEndState given 0. Only effect ids 1 or 8 start an effect.
 * A motif_end callback sets the end state and resets the start state. After unregistering, a
 * cancel broadcast changes nothing.
 */
package app.speech2;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** EffectReceiver maps the bezel effect broadcasts onto the start and end states. */
@RunWith(RobolectricTestRunner.class)
public class BezelEffectStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper runs the receiver before send returns, so the next read sees the new
     * state.
     */
    private void send(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void effectBroadcastsSetTheStartAndEndStates() {
        BezelEffectState state = new BezelEffectState(context);
        state.registerReceiver();

        // An effect id other than 1 or 8 is no start.
        send(new Intent("jp.co.welrirel.android.view.BezelEffect.START_EFFECT").putExtra("effect_id", 5));
        assertEquals(BezelEffectState.StartState.NOT_STARTED, state.waitForStartState(0));

        send(new Intent("jp.co.welrirel.android.view.BezelEffect.START_EFFECT").putExtra("effect_id", 8));
        assertEquals(BezelEffectState.StartState.STARTED, state.waitForStartState(0));

        send(new Intent("jp.co.welrirel.android.view.BezelEffect.CALLBACK_EFFECT").putExtra("effect_callback", "motif_end"));
        assertEquals(BezelEffectState.EndState.MOTIF_ANIMATION, state.waitForEndState(0));
        // The end callback also puts the start state back to NOT_STARTED.
        assertEquals(BezelEffectState.StartState.NOT_STARTED, state.waitForStartState(0));

        state.unregisterReceiver();
        send(new Intent("jp.co.welrirel.android.view.BezelEffect.CANCEL_EFFECT"));
        assertEquals(BezelEffectState.EndState.MOTIF_ANIMATION, state.waitForEndState(0));
    }
}
