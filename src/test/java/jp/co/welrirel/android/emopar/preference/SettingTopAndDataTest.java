/*
 * Drives the settings top, its launch entry, the data screen and the delete-data flow through
 * Robolectric. Each test builds an activity, idles the main looper so posted work runs, and then
 * reads the intent it started or the fragments and preferences it left behind. The @Before step
 * marks the package debuggable and declares the service unbindable, so every test starts from the
 * same device state with no running service. When a test needs an agreed user, it records the
 * policy and consents before building the screen, because the top screen is expected to check them
 * during setup. The delete tests go through the two dialogs in order: the backup question first,
 * then the deletion confirmation.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.preference.PreferenceFragmentCompat;

import app.consent.ConsentPreferenceManager;
import app.db.CocoroMembersDao;
import app.settings.PreferenceStore;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings top and the data screens: each opens with its items, and routes or asks as its code says. */
@RunWith(RobolectricTestRunner.class)
public class SettingTopAndDataTest {
    /**
     * The Robolectric application for the current test. The package manager and shadow calls below
     * act on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Bound with flags 0: no connection while the service is not running.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmoparService.class));
    }

    @Test
    public void settingsTopSendsANewUserToTheTutorialAndListsTheSettingsOnceAgreed() {
        // Nothing has been agreed yet, so setup alone is expected to finish the screen and hand
        // over to the tutorial.
        EmoparSettingActivity first = Robolectric.buildActivity(EmoparSettingActivity.class).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(StartupTutorialActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // With both the policy and every consent agreed, the second build of the same activity is
        // expected to stay open and show its list.
        new PreferenceStore(app).agreeToPolicy();
        ConsentPreferenceManager.getInstance(app).agreeAll();
        // The extra names the deck activity as the caller, the same way the next test opens the
        // screen.
        Intent fromDeck = new Intent(app, EmoparSettingActivity.class).putExtra("from", DeckActivity2.class.getName());
        EmoparSettingActivity top = Robolectric.buildActivity(EmoparSettingActivity.class, fromDeck).setup().get();
        // Idling runs the work the activity posted during setup before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top.isFinishing());
        // The preference list is the fragment placed in the content container, so it is found by
        // that id rather than by a tag.
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                top.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(list.findPreference("preference_emopa_select"));
        assertNotNull(list.findPreference("preference_basic"));
    }

    @Test
    public void settingsTopOpenedWithEmoparOnAndARestorePendingOnlyShowsTheSwitchOn() {
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.agreeToPolicy();
        ConsentPreferenceManager.getInstance(app).agreeAll();
        // Emopar is already on and a restore is pending. The screen is then expected to show the
        // switch on, add no restore warning dialog, and leave the stored flag on.
        prefs.setEmoparEnabled(true);
        prefs.setPendingRestore(true);
        Intent fromDeck = new Intent(app, EmoparSettingActivity.class).putExtra("from", DeckActivity2.class.getName());
        EmoparSettingActivity top = Robolectric.buildActivity(EmoparSettingActivity.class, fromDeck).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch is the action bar's custom view, not an item in the preference list.
        assertTrue(((Switch) top.getSupportActionBar().getCustomView()).isChecked());
        assertNull(top.getSupportFragmentManager().findFragmentByTag("DIALOG_PENDING_RESTORE_WARN"));
        assertTrue(prefs.isEmoparEnabled());
    }

    @Test
    public void launchEntryOpensTheSettingsTop() {
        // The launch entry is expected to finish during setup after starting the settings top.
        SettingLaunchActivity activity = Robolectric.buildActivity(SettingLaunchActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(EmoparSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataScreenWithoutCocoroLoginOffersNoCocoroBackup() {
        // No link token is stored in this test, which is the logged-out case that the summary text
        // and the disabled backup item are checked against.
        SettingDataActivity2 activity = Robolectric.buildActivity(SettingDataActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The save-all item is found by a key string taken from resources, while the backup item
        // uses a literal key.
        assertEquals(app.getString(R.string.setting_backup_account_null),
                list.findPreference(app.getString(R.string.allSaveKey)).getSummary().toString());
        assertFalse(list.findPreference("preference_backup_to_cocoro").isEnabled());
    }

    @Test
    public void deleteDataAsksForABackupThenConfirmsBeforeTheTalkScreen() {
        SettingDeleteDataActivity activity = Robolectric.buildActivity(SettingDeleteDataActivity.class).setup().get();
        // The backup question is a framework DialogFragment, so it is looked up through
        // getFragmentManager, not the support manager. Its negative button declines the backup and
        // leads on to the confirmation.
        DialogFragment backup = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingConfirmBackup");
        ((AlertDialog) backup.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is looked up after idling, so the step queued by the declined backup
        // has already run.
        DialogFragment delete = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingDeleteData");
        ((AlertDialog) delete.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent talk = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingDeleteDataTalk.class.getName(), talk.getComponent().getClassName());
        // The default of true makes a missing extra fail this check, so the intent must carry
        // delCocoro as false when no link token exists.
        assertFalse(talk.getBooleanExtra("delCocoro", true));
    }

    @Test
    public void deleteDataKeepsTheCocoroDataWhenItsBoxIsCheckedThenUnchecked() {
        // With a link token stored, the delete dialog carries a check box for the linked data in
        // its custom view.
        CocoroMembersDao.setLinkToken(app, "linktoken");
        SettingDeleteDataActivity activity = Robolectric.buildActivity(SettingDeleteDataActivity.class).setup().get();
        DialogFragment backup = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingConfirmBackup");
        ((AlertDialog) backup.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog delete = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SettingDeleteData")).getDialog();
        // The check box is taken as the first child of the dialog's custom container, so the test
        // depends on that layout order.
        CheckBox cocoro = (CheckBox) ((ViewGroup) delete.findViewById(android.R.id.custom)).getChildAt(0);
        // Two clicks check and then uncheck the box, so the flag must follow the box's final
        // state, not the fact that it was touched.
        cocoro.performClick();
        cocoro.performClick();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent talk = shadowOf(activity).getNextStartedActivity();
        // The default is true again: the extra must be present and false once the box ends up
        // unchecked.
        assertFalse(talk.getBooleanExtra("delCocoro", true));
    }
}
