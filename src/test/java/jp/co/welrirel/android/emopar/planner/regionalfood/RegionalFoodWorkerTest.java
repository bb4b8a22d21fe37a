/*
 * Installs a WorkManager whose executors run work on the calling thread and registers a counting
 * receiver for the regional-food request on LocalBroadcastManager. The worker is then scheduled
 * twice, an hour out and then at once. The test checks that one request arrived and that the work
 * under the timer tag holds one succeeded entry and one cancelled entry.
 */
package jp.co.welrirel.android.emopar.planner.regionalfood;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A scheduled run asks for the regional food by local broadcast; scheduling again drops the pending run. */
@RunWith(RobolectricTestRunner.class)
public class RegionalFoodWorkerTest {

    /**
     * Instance field because the anonymous receiver cannot assign a captured local; it counts the
     * requests received.
     */
    private int asked;

    @Test
    public void runSendsTheRequestAndRescheduleCancelsTheOldRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // WorkManager as its own test setup builds it: synchronous executors, an in-memory database.
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance return this instance, and the final true
        // selects an in-memory database.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                asked++;
            }
        }, new IntentFilter("jp.co.welrirel.android.emopar.planner.regionalfood.action.SET_REGIONAL_FOOD"));

        // An hour out, this run stays enqueued; the next call with zero delay cancels it and runs
        // at once on the synchronous executors.
        RegionalFoodWorker.schedule(context, 3_600_000L);
        RegionalFoodWorker.schedule(context, 0L);
        // The worker's local broadcast is delivered when the main looper idles, so asked is only
        // counted after this.
        ShadowLooper.idleMainLooper();

        assertEquals(1, asked);
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context)
                .getWorkInfosByTag(context.getPackageName() + ":regionalFoodTimer").get()) {
            states.add(info.getState());
        }
        // sort(null) uses the enum's declared order, in which SUCCEEDED comes before CANCELLED, so
        // the check does not depend on the order the query returns.
        states.sort(null);
        assertEquals(List.of(WorkInfo.State.SUCCEEDED, WorkInfo.State.CANCELLED), states);
    }
}
