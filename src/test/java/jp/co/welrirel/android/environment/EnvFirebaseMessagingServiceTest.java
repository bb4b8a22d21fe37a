/*
 * Hands Firebase-style RECEIVE intents to EnvFirebaseMessagingService and collects the "contents"
 * extras that reach a local receiver for ACTION_RECEIVED_RIC_RAILWAY. A railway message from the
 * "/topics/p_railline_12" topic is delivered once. The same message from "/topics/s_railline_12"
 * is dropped.
 */
package jp.co.welrirel.android.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A message that Firebase hands to the service reaches the app's local receivers, or is dropped. */
@RunWith(RobolectricTestRunner.class)
public class EnvFirebaseMessagingServiceTest {

    /**
     * Each call registers a new receiver and returns its own list of the contents extras it
     * received.
     */
    private List<String> deliver(String from, String contentsType) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getStringExtra(EnvFirebaseMessagingService.EXTRA_CONTENTS));
            }
        }, new IntentFilter(EnvFirebaseMessagingService.ACTION_RECEIVED_RIC_RAILWAY));
        // The message carries its data as extras: sender topic, contents type, contents and
        // timestamp.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from)
                .putExtra("contents_type", contentsType)
                .putExtra("contents", "delay on line 12")
                .putExtra("timestamp", "2026-12-15T10:00:00Z");
        // Firebase's receiver queues the message and the service's worker thread hands it on so.
        Robolectric.setupService(EnvFirebaseMessagingService.class).handleIntent(message);
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is returned.
        ShadowLooper.idleMainLooper();
        return got;
    }

    @Test
    public void railwayMessageOfTheCurrentTopicIsBroadcast() {
        List<String> got = deliver("/topics/p_railline_12", "ric_railway");
        assertEquals(1, got.size());
        assertEquals("delay on line 12", got.get(0));
    }

    @Test
    public void railwayMessageOfAnotherEnvironmentIsDropped() {
        assertTrue(deliver("/topics/s_railline_12", "ric_railway").isEmpty());
    }
}
