package jp.co.welrirel.android.emopar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import app.brain.config.PlannerSettings;
import app.consent.ConsentPreferenceManager;
import app.db.EventRepository;

import java.io.File;
import java.io.FileWriter;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * An enabled emopar whose startup is still under way powers on partly when the service is created:
 * once the content modules are installed, the live reaction planners start and the environment
 * manager runs their catchers. (Once the startup is done, the photo graph module joins the content
 * that must be installed; its files stand under the device's absolute data path, which Robolectric
 * does not give the app, so the full start is not reached here.)
 */
@RunWith(RobolectricTestRunner.class)
public class EmoparServiceTest {

    @Test
    public void createdServicePowersOnPartlyAndRunsTheCatchers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        ConsentPreferenceManager consents = ConsentPreferenceManager.getInstance(context);
        consents.register(PlannerSettings.buildPlannerSettings(context));
        consents.agreeAll();
        installContent(context);

        // The gadget viewer is another app's service, not installed here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        ServiceController<EmoparService> controller = Robolectric.buildService(EmoparService.class).create();
        EmoparService.ServiceBinder binder = (EmoparService.ServiceBinder) controller.get().onBind(new Intent());
        for (int i = 0; i < 200 && binder.getState() != EmoparStateManager.EmoparState.PARTIAL_ON; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(EmoparStateManager.EmoparState.PARTIAL_ON, binder.getState());
        // The planners register their catchers on the environment manager's thread.
        String[] catchers = controller.get().getSessionManager().getStringArray("DebugActiveCatchers");
        for (int i = 0; i < 100 && (catchers == null || catchers.length == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            catchers = controller.get().getSessionManager().getStringArray("DebugActiveCatchers");
        }
        assertTrue(catchers != null && catchers.length > 0);
        controller.destroy();
    }

    /**
     * The content modules count as installed once their data has arrived (no archive ships here):
     * the BGM version file, the TTS user dictionary of the bundled size, the anniversary table's
     * update time and one current event.
     */
    public static void installContent(Context context) throws Exception {
        File version = new File(context.getFilesDir(), "bgm/BGM_VERSION");
        version.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(version)) {
            writer.write(context.getString(R.string.bgm_version));
        }
        File userdic = new File(context.getFilesDir(), "hoyadict/userdict_jpn.csv");
        userdic.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(userdic)) {
            writer.write(new char[context.getResources().getInteger(R.integer.app_version_hoyatts_userdic)]);
        }
        SQLiteDatabase anniversary = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("anniversary.db"), null);
        anniversary.execSQL("create table anniversary (DATE text primary key,MEM_NAME text,MEM_URL text,F_NAME text,F_WORD text)");
        anniversary.execSQL("create table anniversary_last_update (LAST_UPDATE integer primary key)");
        anniversary.execSQL("insert into anniversary_last_update values (?)",
                new Object[] {context.getString(R.string.app_version_anniversary_db)});
        anniversary.setVersion(3);
        anniversary.close();
        EventInfo2Data event = new EventInfo2Data();
        event.setPeriod_start(System.currentTimeMillis() - 86400000L);
        event.setPeriod_end(System.currentTimeMillis() + 86400000L);
        EventRepository.Companion.insertEvents(context, new EventInfo2Data[] {event});
    }
}
