package jp.co.welrirel.android.emopar.demo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The demo screen's station button starts the get-off demo in its log dialog; pressed again
 * before the screen has gone off, it only says the demo is still pending.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    @Test
    public void stationDemoStartsOnceUntilTheScreenGoesOff() {
        Context context = RuntimeEnvironment.getApplication();
        // the resident service is not running in this test
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, EmoparService.class));
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();

        activity.findViewById(R.id.btn_spot_demo).performClick();
        AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btn_spot_demo).performClick();
        AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(demo, pending);
        assertEquals(context.getString(R.string.demo_getoff_pending),
                ((TextView) pending.findViewById(android.R.id.message)).getText().toString());
        pending.dismiss();

        // screen off clears the pending mark: the button starts a demo again
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
        ShadowLooper.idleMainLooper();
        demo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_spot_demo).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(pending, again);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        // cancelling stops the demo's thread
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
