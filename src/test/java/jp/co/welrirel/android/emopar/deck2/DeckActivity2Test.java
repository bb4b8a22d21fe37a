package jp.co.welrirel.android.emopar.deck2;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.consent.ConsentPreferenceFactory;
import app.consent.ConsentPreferenceManager;
import app.deck.DeckAdapter;
import app.settings.PreferenceStore;
import bubble.HeadData;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.diskusage.InternalDiskUsagePlanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen builds its card deck off the main thread, the header with the character first,
 * and starts its check chain by asking for the missing permissions; with emopar turned off it
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckActivity2Test {

    @Test
    public void theDeckOpensWithItsHeaderCardAndAsksForThePermissions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // No Custom Tabs browser on this device.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // The disk usage topic is turned off: this host has no storage volumes for its card to count.
        Map topics = new HashMap();
        topics.put(InternalDiskUsagePlanner.class.getName(),
                ConsentPreferenceFactory.createPreference(-1, "preference_topics_diskusage", -1, false, false, false, true, -1, -1));
        ConsentPreferenceManager.getInstance(context).register(topics);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("preference_topics_diskusage_new_agreed", 2).putInt("preference_topics_diskusage_reagreed", 2)
                .putBoolean("preference_emopar_enable", true).commit();
        new PreferenceStore(context).agreeToPolicy();

        DeckActivity2 activity = Robolectric.buildActivity(DeckActivity2.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        DeckAdapter deck = (DeckAdapter) list.getAdapter();
        assertNotNull(deck);
        assertEquals(0, deck.findIndex(kotlin.jvm.JvmClassMappingKt.getKotlinClass(HeadData.class)));
        assertTrue(deck.getItemCount() > 1);
        // the check chain starts with the runtime permissions that the manifest asks for
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permissionRequestDialog"));
        assertFalse(activity.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", false).commit();
        DeckActivity2 off = Robolectric.buildActivity(DeckActivity2.class).setup().get();
        assertTrue(off.isFinishing());
    }
}
