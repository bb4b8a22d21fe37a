package jp.co.welrirel.android.emopar.deck2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.settings.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock-screen deck tells the caller it is ready once resumed, and screen-off closes it; a new intent without the finish extra does not. */
@RunWith(RobolectricTestRunner.class)
public class BrivaTecActivity2Test {

    @Test
    public void lockScreenDeckAnnouncesItIsReadyAndClosesOnScreenOff() {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // No Custom Tabs browser on this device.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        new PreferenceStore(context).agreeToPolicy();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        List<Intent> ready = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ready.add(intent);
            }
        }, new IntentFilter("jp.co.welrirel.android.emopar.deck.brivatec.prepare_OK"));

        ActivityController<BrivaTecActivity2> controller = Robolectric.buildActivity(BrivaTecActivity2.class).setup();
        BrivaTecActivity2 activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertFalse(ready.isEmpty());
        // A new intent without the finish extra leaves the deck open.
        controller.newIntent(new Intent());
        assertFalse(activity.isFinishing());

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
