/*
 * Tests DeckActivity2 and two deck helpers. The first test makes the package debuggable, hides
 * Custom Tabs, enables the app and agrees to the policy. It then polls until the DeckAdapter holds
 * the SummaryCards section, checks the header comes first, and polls the summary row for the
 * internal-storage line. After checking the permission dialog, it rebuilds the activity with the
 * enable preference off. The other tests check where a planner named in planner_oder lands in the
 * section list, and that a section tag makes its owner the view's saved-state owner.
 */
package jp.co.welrirel.android.emopar.deck2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import java.util.concurrent.TimeUnit;

import app.deck.DeckAdapter;
import app.deck.DeckSections;
import app.deck.ui.SavedStateOwner;
import app.deck.ui.SectionViewTagsKt;
import app.settings.PreferenceStore;
import app.summary.SummaryCards;
import bubble.HeadData;
import jp.co.welrirel.android.emopar.R;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import settings.AppPreferences;
import tvrecommend.ui.TvRecommendListLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen builds its card deck off the main thread, the header with the character first
 * and the default topics after it, the disk space among them, and starts its check chain by asking
 * for the missing permissions; with emopar turned off it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckActivity2Test {

    @Test
    public void theDeckOpensWithItsHeaderAndDefaultTopicsAndAsksForThePermissions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // No Custom Tabs browser on this device.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", true).commit();
        // The agreement is stored before the activity is built so the first launch already sees
        // it.
        new PreferenceStore(context).agreeToPolicy();

        DeckActivity2 activity = Robolectric.buildActivity(DeckActivity2.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // DeckAdapter looks sections up by Kotlin class, so the Java class is converted first.
        KClass<SummaryCards> summary = JvmClassMappingKt.getKotlinClass(SummaryCards.class);
        // Up to 50 rounds of a 100 ms sleep plus 100 ms of main-looper time, about five seconds,
        // waiting until the adapter is set and findIndex finds the summary section, which it
        // reports as a negative index while absent.
        for (int i = 0; i < 50 && (list.getAdapter() == null || ((DeckAdapter) list.getAdapter()).findIndex(summary) < 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        DeckAdapter deck = (DeckAdapter) list.getAdapter();
        assertNotNull(deck);
        // Index 0: the header section is first.
        assertEquals(0, deck.findIndex(JvmClassMappingKt.getKotlinClass(HeadData.class)));
        // the default topics' summary card shows the internal volume's free space
        int index = deck.findIndex(summary);
        // Scrolling binds a holder at the index; findViewHolderForAdapterPosition returns null for
        // an unbound position, which showsLine treats as not shown yet.
        list.scrollToPosition(index);
        // The check is a prefix match, so the line only has to start with this resource string.
        String disk = context.getString(R.string.memory_in_short);
        for (int i = 0; i < 50 && !showsLine(list, index, disk); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(showsLine(list, index, disk));
        // the check chain starts with the runtime permissions that the manifest asks for
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permissionRequestDialog"));
        assertFalse(activity.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("preference_emopar_enable", false).commit();
        DeckActivity2 off = Robolectric.buildActivity(DeckActivity2.class).setup().get();
        // The same launch with the enable preference off must finish at once.
        assertTrue(off.isFinishing());
    }

    @Test
    public void aPlannerNamedInTheSettingsPinsItsOwnSectionAfterTheHeader() {
        // AppPreferences is one shared instance, so the order is cleared in finally even when the
        // check fails.
        AppPreferences.getInstance().putStringArray("planner_oder", new String[]{"TvRecommend"});
        try {
            assertEquals(JvmClassMappingKt.getKotlinClass(TvRecommendListLoader.class),
                    DeckSections.INSTANCE.buildSectionList(null).get(2));
        } finally {
            AppPreferences.getInstance().putStringArray("planner_oder", null);
        }
    }

    @Test
    public void aSectionViewTaggedWithAnOwnerHandsItToTheSavedStateLookup() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).create().get();
        View view = new View(activity);
        // The anonymous owner hands out the activity's own lifecycle and registry, so it is a
        // working owner whose identity can be compared.
        SavedStateOwner owner = new SavedStateOwner() {
            @NonNull
            @Override
            public Lifecycle getLifecycle() {
                return activity.getLifecycle();
            }

            @NonNull
            @Override
            public SavedStateRegistry getSavedStateRegistry() {
                return activity.getSavedStateRegistry();
            }
        };
        SectionViewTagsKt.setSectionTag(view, owner);
        // assertSame checks identity: the owner itself must be returned, not a wrapper.
        assertSame(owner, ViewTreeSavedStateRegistryOwner.get(view));
    }

    /**
     * Returns false when no holder is bound at the position; otherwise scans each child of the
     * row's lines view for a name text that starts with the prefix.
     */
    private static boolean showsLine(RecyclerView list, int position, String start) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return false;
        }
        ViewGroup lines = holder.itemView.findViewById(R.id.lines);
        for (int i = 0; i < lines.getChildCount(); i++) {
            // Every line child must contain a name view, or this throws NullPointerException.
            TextView name = lines.getChildAt(i).findViewById(R.id.name);
            if (name.getText().toString().startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
