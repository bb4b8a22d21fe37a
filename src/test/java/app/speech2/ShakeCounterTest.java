/*
 * Checks that ShakeCounter keeps its count in the AppPreferences store under ShakeCountKey. Each
 * reset or increment notifies the listeners registered for that key.
 */
package app.speech2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import settings.AppPreferences;
import settings.DataChangeListener;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShakeCounterTest {

    @Test
    public void countsShakesInTheStoreAndTellsListeners() {
        List<String> changes = new ArrayList<>();
        DataChangeListener listener = changes::add;
        AppPreferences.getInstance().registerListener("ShakeCountKey", listener);
        try {
            // Resetting first makes the count start at zero whatever the store held, and the reset
            // is itself one change.
            ShakeCounter.resetShakeCount();
            ShakeCounter.incrementShakeCount();
            ShakeCounter.incrementShakeCount();
            assertEquals(2, ShakeCounter.getShakeCount());
            // Three changes: the reset and the two increments.
            assertEquals(3, changes.size());

            // This reset is the fourth change told to the listener.
            ShakeCounter.resetShakeCount();
            assertEquals(0, ShakeCounter.getShakeCount());
        } finally {
            AppPreferences.getInstance().unregisterListener(listener);
        }
        ShakeCounter.incrementShakeCount();
        // No longer registered: the four earlier changes stay all that was told.
        assertEquals(4, changes.size());
    }
}
