package jp.co.welrirel.android.emopar.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.SharedDataStore;
import firehose.FirehoseStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The daily upload: the alarm that the resident service's upload manager sets runs the upload
 * task, which posts the payload to the delivery stream (its stand-in on loopback) and keeps the
 * time of the upload for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTimingManagerTest {

    @After
    public void clearEndpoint() {
        System.clearProperty("kinesis.firehose.url");
    }

    @Test
    public void theUploadAlarmPostsThePayloadAndKeepsItsTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The ID that the ID server issued earlier.
        SharedDataStore.putString(context, "emopa_id", "id-1");
        try (FirehoseStandIn firehose = new FirehoseStandIn()) {
            System.setProperty("kinesis.firehose.url", firehose.getUrl());
            new UploadTimingManager(context).startListening();

            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            for (int i = 0; i < 300 && SharedDataStore.getLong(context, "default_upload_time", -1) < 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            assertEquals(1, firehose.records("eps_upload_prod").size());
            assertTrue(SharedDataStore.getLong(context, "default_upload_time", -1) > 0);
        }
    }
}
