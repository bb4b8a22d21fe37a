/*
 * Tests three screens reached from outside the settings top, building each activity fresh under
 * Robolectric and reading the intents it starts from the shadows. A @Before step marks the package
 * debuggable before every test. The outside-trigger test builds ExternalTriggerReceiveActivity
 * twice from one intent: first with the preference_external_trigger switch unset, expecting a
 * forward to EmoparSettingActivity and no local broadcast, then with the switch committed true,
 * expecting one broadcast event and a finish after TIME_UNTIL_FINISH of looper time. Both restore
 * tests start with no Google account present, so SettingRestoreData2 shows its account dialog; the
 * second test then answers the account picker and expects the screen to start itself again with
 * the picked account.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.consent.ConsentPreferenceManager;
import app.settings.PreferenceStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.exttrigger.ExternalTriggerReceiveActivity;
import jp.co.welrirel.android.emopar.preference.railroute.RailRouteSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens entered from outside the settings top: the outside trigger, the rail routes, the restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingEntryScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void outsideTriggerIsPassedOnOnlyWhenSwitchedOn() {
        // Both agreements are stored before the trigger activity is built; the test relies on them
        // being present for either run.
        new PreferenceStore(app).agreeToPolicy();
        ConsentPreferenceManager.getInstance(app).agreeAll();
        Intent trigger = new Intent(app, ExternalTriggerReceiveActivity.class)
                .putExtra(ExternalTriggerReceiveActivity.EXTRA_ID, ExternalTriggerReceiveActivity.EXTRA_ID_VALUE);
        // Collects the event id of each local broadcast received; an empty list means nothing was
        // passed on.
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(ExternalTriggerReceiveActivity.EXTRA_EVENTID));
            }
        }, new IntentFilter(ExternalTriggerReceiveActivity.ACTION_SEND_EXTERNAL_TRIGGER));

        // Switched off: the settings open as from the deck, and nothing is passed on.
        ExternalTriggerReceiveActivity off = Robolectric.buildActivity(ExternalTriggerReceiveActivity.class, trigger).setup().get();
        Intent settings = shadowOf(off).getNextStartedActivity();
        assertEquals(EmoparSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(DeckActivity2.class.getName(), settings.getStringExtra("from"));
        assertTrue(events.isEmpty());

        // commit() writes synchronously, unlike apply(), so the next build of the activity already
        // sees the switch on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_external_trigger", true).commit();
        ExternalTriggerReceiveActivity on = Robolectric.buildActivity(ExternalTriggerReceiveActivity.class, trigger).setup().get();
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // be drained before the receiver has added the event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(ExternalTriggerReceiveActivity.EVENTID_EXTERNAL_TRIGGER_VALUE), events);
        // Advances Robolectric's main-looper clock by exactly TIME_UNTIL_FINISH milliseconds,
        // which runs the delayed finish without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ExternalTriggerReceiveActivity.TIME_UNTIL_FINISH));
        assertTrue(on.isFinishing());
    }

    @Test
    public void railRoutesWithNoneStoredOfferTheSearch() {
        // The test stores no routes first, so the screen starts from its empty state.
        RailRouteSettingActivity activity = Robolectric.buildActivity(RailRouteSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_info).getVisibility());
        activity.findViewById(R.id.add_button_ok).performClick();
        // The expected name is assembled from the application's package name, so it matches only
        // while RailRouteSearchActivity sits in the preference.railroute package under that name.
        assertEquals(app.getPackageName() + ".preference.railroute.RailRouteSearchActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreWithoutAGoogleAccountAsksForOne() {
        SettingRestoreData2 activity = Robolectric.buildActivity(SettingRestoreData2.class).setup().get();
        // Fragment transactions committed during setup run on the main looper, so it is idled
        // before the dialog is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GoogleAccountNotLoggedInDialogTag"));
    }

    @Test
    public void restoreGoesOnWithTheAccountPicked() {
        SettingRestoreData2 activity = Robolectric.buildActivity(SettingRestoreData2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Presses the dialog's positive button, which starts the account picker for a result.
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GoogleAccountNotLoggedInDialogTag");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the recorded picker intent and answers it with RESULT_OK and an account name, as
        // the picker itself would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "hana@example.com"));
        // The screen answers by starting itself again, carrying the picked name in the
        // default_google_account extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingRestoreData2.class.getName(), next.getComponent().getClassName());
        assertEquals("hana@example.com", next.getStringExtra("default_google_account"));
    }
}
