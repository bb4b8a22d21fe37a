package jp.co.welrirel.android.emopar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;

import app.brain.config.PlannerSettings;
import app.consent.ConsentPreferenceManager;
import app.settings.PreferenceStore;

import java.io.File;
import java.io.FileWriter;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not compiled in part start's branch (EmoparService waits on the speech, deck, backup and
 * preference files of its cycle): move it under src/test/java once the cycle has joined.
 * An enabled emopar whose startup is done and whose consents are agreed powers on when the service
 * is created, and the environment manager then runs the planners' catchers.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoparServiceTest {

    @Test
    public void createdServicePowersOnAndRunsTheCatchers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        new PreferenceStore(context).agreeToPolicy();
        ConsentPreferenceManager consents = ConsentPreferenceManager.getInstance(context);
        consents.register(PlannerSettings.buildPlannerSettings(context));
        consents.agreeAll();
        // The speech BGM counts as extracted when its version file holds the expected version.
        File version = new File(context.getFilesDir(), "bgm/BGM_VERSION");
        version.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(version)) {
            writer.write(context.getString(R.string.bgm_version));
        }

        ServiceController<EmoparService> controller = Robolectric.buildService(EmoparService.class).create();
        EmoparService.ServiceBinder binder = (EmoparService.ServiceBinder) controller.get().onBind(new Intent());
        for (int i = 0; i < 200 && binder.getState() != EmoparStateManager.EmoparState.ON; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(EmoparStateManager.EmoparState.ON, binder.getState());
        String[] catchers = controller.get().getSessionManager().getStringArray("DebugActiveCatchers");
        assertTrue(catchers != null && catchers.length > 0);
        controller.destroy();
    }
}
