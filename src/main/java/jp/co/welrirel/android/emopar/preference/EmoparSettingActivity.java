/*
 * Gates entry to the settings screen on policy consent, then either forwards to another screen or
 * shows the settings fragment, and binds to the running service to show a wait dialog while its
 * state changes. onCreate fills fromSource from the "from" extra and the intent URI host, and
 * routing in onCreate and onResume depends on it. The nested fragment builds the preference list,
 * hides items by edition and device capability, and owns the action bar switch that writes the
 * enabled flag through PreferenceStore, asking for confirmation in both directions. Service states
 * arrive through stateListener and drive the fragment's sections and the progress dialog.
 */
package jp.co.welrirel.android.emopar.preference;

import app.appliance2.ApplianceUtility;
import app.character.ScenarioConfig;
import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;
import app.device.AppThemeKt;
import app.device.HealthSupportSettings;
import app.device.MaterialDialogs;
import app.dialog2.PolicyNoticeDialogFragment;
import app.dialog2.SimpleDialogFragment;
import app.dialog2.WelcomeSheetWarnDialogFragment;
import app.home.ErrorDialogFragment;
import app.memo.VoiceCommandParser;
import app.settings.PreferenceStore;
import app.util.DebugLog;
import indicator.ScrollIndicatorHelper;
import brivatec.ValueListener;
import valvorio.ValvoRioInstaller;
import widget.SettingNotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.brain.character.CharacterStore;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.keyguard.KeyguardGadgetViewerFactory;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.PrefValueType;
import jp.co.welrirel.android.systemwrapper.WelcomeSheetWrapper;

@SuppressWarnings("deprecation")
public class EmoparSettingActivity extends AppCompatActivity implements SimpleDialogFragment.SimpleDialogListener {
    private static final String TAG = "EmoparSettingActivity";

    /**
     * Set on connect and cleared on disconnect; null means not bound, which onResume and onDestroy
     * check before using it.
     */
    private EmoparService.ServiceBinder emoparService;

    /** プログレスダイアログ.(engine状態変更待ち表示用) */
    private ProgressDialog progressDialog = null;
    /**
     * Caller tag: the "from" extra or "nodata", replaced by a non-empty URI host; onCreate routes
     * on it and onResume consumes "launchaiotsetting" once by resetting it to "nodata".
     */
    private String fromSource;

    /**
     * Bound with flags 0, so this connects only to a service that startServiceIfOwner has already
     * started. If the service is running at connect time, the wait dialog is shown at once; states
     * 1 and 3 in onEmoparStateChanged dismiss it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            DebugLog.debugLog(TAG, "service connected");
            // The cast assumes the service hands back a ServiceBinder; any other binder type
            // throws ClassCastException here.
            emoparService = (EmoparService.ServiceBinder) service;
            // The listener is registered before the running check, so later state changes reach
            // onEmoparStateChanged while the dialog is shown.
            emoparService.addListener(stateListener);
            if (emoparService.isServiceRunning()) {
                showProgressDialog();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            DebugLog.debugLog(TAG, "service disconnected");
            emoparService.removeListener(stateListener);
            dismissProgressDialog();
            // Unbinding here means the later unbindService in onDestroy throws
            // IllegalArgumentException, which it catches.
            unbindService(serviceConnection);
            emoparService = null;
        }
    };

    /**
     * Kept in a field so removeListener receives the same instance that addListener got.
     */
    private final ValueListener stateListener = newState -> EmoparSettingActivity.this.onEmoparStateChanged(newState);

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements CompoundButton.OnCheckedChangeListener,
            Preference.OnPreferenceClickListener, PolicyNoticeDialogFragment.PolicyNoticeListener, SimpleDialogFragment.SimpleDialogListener {

        /**
         * Created only outside the NFP edition in onActivityCreated; in NFP it stays null, and
         * onStart returns before touching it.
         */
        private Switch mainSwitch;
        /**
         * Set by onConfirm after the consent dialog, so the next switch-on with welcome sheet
         * state 2 goes through; reset when turning off is confirmed.
         */
        private boolean agreed = false;
        /**
         * The off confirmation currently shown, or null; onPause dismisses it.
         */
        private OffAlertDialogFragment offDialog = null;
        private Context context;
        /**
         * Keys are preference keys; a click on any of them opens the mapped page through
         * onPreferenceClick.
         */
        private static final Map urlMap = new HashMap() {{
            put("preference_faq", "http://help.example/cp/emopa/faq/all/");
            put("preference_howto", "http://help.example/cp/emopa/howto/all/");
            put("preference_talktoemopa", "http://help.example/cp/emopa/howto/talktoemopa/");
        }};
        /**
         * Set around programmatic setChecked calls in the off-dialog callbacks and the resync in
         * onStart, so onCheckedChanged ignores them and does not open another dialog.
         */
        private boolean ignoreChange = false;
        /**
         * Created in onCreatePreferences and read for the enabled and pending-restore flags.
         */
        private PreferenceStore consent;

        /**
         * Request code 0 is what onActivityResult checks; returning true marks the click as
         * handled.
         */
        private boolean openSettingData(final FragmentActivity activity, final Preference pref) {
            final Intent intent = new Intent(activity, SettingDataActivity2.class);

            startActivityForResult(intent, 0);
            return true;
        }

        @Override
        public void onPositiveResult(final DialogInterface dialog, final String key) {
            // Called when the re-consent dialog is accepted: all consents are recorded, then the
            // checkbox whose key came with the dialog is ticked.
            ConsentPreferenceManager.getInstance(getActivity().getApplicationContext()).agreeAll();

            Preference keyPref = findPreference(key);

            if (keyPref != null && keyPref instanceof CheckBoxPreference) {
                ((CheckBoxPreference) keyPref).setChecked(true);
            }
        }

        @Override
        public void onNegativeResult(final DialogInterface dialog, final String key) {
            // do nothing
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
            context = getActivity().getApplicationContext();
            // NFP items are added before the common resource, so they appear above the shared
            // items.
            if (EditionUtility.isNfpEdition(context)) {
                // NFPエディション用の項目を描画
                addPreferencesFromResource(R.xml.preferences_nfp);
            }
            // 共通部分を描画
            addPreferencesFromResource(R.xml.preferences);

            // PreferenceStoreの初期化
            consent = new PreferenceStore(context.getApplicationContext());

            // 同意が済んでいない項目はチェックを外し、クリックを監視する
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // For each consent group not yet agreed, its checkboxes on this screen are unticked
            // and routed through onPreferenceClick, so ticking one opens the re-consent dialog;
            // keys not on the screen are skipped.
            for (ConsentPreference P : (List<ConsentPreference>) ConsentPreferenceManager.getInstance(getActivity().getApplicationContext()).getNotAgreedPreferences()) {
                for (String pKey : (Set<String>) P.getKeys()) {
                    final Preference preference = getPreferenceScreen().findPreference(pKey);
                    if (preference != null) {
                        if (preference instanceof CheckBoxPreference) {
                            // Unticked when either the first agreement or the re-agreement is
                            // missing from the default SharedPreferences.
                            if (!P.isAgreed(pref) || !P.isReagreed(pref)) {
                                ((CheckBoxPreference) preference).setChecked(false);

                                preference.setOnPreferenceClickListener(this);
                            }
                        }
                    }
                }
            }

            // 表示を切り替える各項目を取得する
            PreferenceGroup PC_root = getPreferenceScreen();
            // Each item is fetched together with its category, because removePreference has to be
            // called on the group that holds it.
            PreferenceGroup PC_basic = (PreferenceCategory) findPreference("category_basic");
            PreferenceScreen A_character_select = (PreferenceScreen) findPreference("preference_emopa_select");
            PreferenceGroup PC_useful = (PreferenceCategory) findPreference("preference_category_useful_function");
            PreferenceScreen A_wakeup = (PreferenceScreen) findPreference("preference_tormevan");
            PreferenceScreen A_memo = (PreferenceScreen) findPreference("preference_emomemo");
            PreferenceScreen A_appliance = (PreferenceScreen) findPreference("preference_appliance");
            PreferenceGroup PC_support = (PreferenceCategory) findPreference("category_support");
            PreferenceScreen A_storedemo = (PreferenceScreen) findPreference("preference_storedemo");
            PreferenceGroup PC_other = (PreferenceCategory) findPreference("category_other");
            Preference iPPref = (PreferenceScreen) findPreference("preference_faq");
            Preference A_howto = (PreferenceScreen) findPreference("preference_howto");
            Preference A_talktoemopa = (PreferenceScreen) findPreference("preference_talktoemopa");

            // Each check below removes an item from its category; the order does not matter,
            // because every item sits in its own named group.
            if (!HealthSupportSettings.isHealthSupportAvailable(context)) {
                // 健康管理サポートが使えない場合は見せない
                PC_root.removePreference(PC_useful);
            }
            if (EditionUtility.isOverseaEdition(context)) {
                // キャラクター選択を見せない
                PC_basic.removePreference(A_character_select);

                // FAQリンクを見せない
                PC_other.removePreference(iPPref);
            }
            if (!PrefValueType.isVoiceTriggerAvailable(context)) {
                // 音声ウェイクアップが使えない場合は見せない
                PC_useful.removePreference(A_wakeup);
            }

            // The store demo stays only with the blank gadget viewer type.
            if (KeyguardGadgetViewerFactory.getViewerType(context)
                    != KeyguardGadgetViewerFactory.GadgetViewerType.BlankGadgetViewer) {
                // ブランク以外のガジェットビューアではストアデモを見せない
                PC_support.removePreference(A_storedemo);
            }

            if (!VoiceCommandParser.isSpeechAvailable(getActivity())) {
                // メモを見せない
                PC_useful.removePreference(A_memo);
            }

            if (!ApplianceUtility.isGooglePlayAvailable(context)) {
                // IoT設定を見せない。
                PC_useful.removePreference(A_appliance);
            }

            if (!VoiceCommandParser.isSpeechAvailable(context)) {
                PC_support.removePreference(A_talktoemopa);
            }

            // クリックのリスナを設定
            iPPref.setOnPreferenceClickListener(this);
            A_howto.setOnPreferenceClickListener(this);
            A_talktoemopa.setOnPreferenceClickListener(this);
        }

        /*
         * SimpleDialogFragment.SimpleDialogListener#onConfirm
         */
        @Override
        public void onConfirm() {
            // 同意時にチェックをいれる
            agreed = true;
            // agreed is set first because setChecked re-enters onCheckedChanged, where agreed true
            // lets welcome sheet state 2 pass on to enabling.
            mainSwitch.setChecked(true);
        }

        /*
         * 項目設定
         */
        public void setSectionsEnabled(final boolean enabled) {
            // Disables or enables the basic and useful categories; a category missing from the
            // screen, such as the useful one removed when health support is unavailable, is
            // skipped.
            Preference category0 = getPreferenceScreen().findPreference("category_basic");
            if (category0 != null) {
                category0.setEnabled(enabled);
            }
            Preference category1 = getPreferenceScreen().findPreference("preference_category_useful_function");
            if (category1 != null) {
                category1.setEnabled(enabled);
            }
        }

        /**
         * @see androidx.preference.Preference.OnPreferenceClickListener#onPreferenceClick
         */
        @Override
        public boolean onPreferenceClick(final Preference pref) {
            // Link items are handled first and return true; checkbox items then go through the
            // consent check; any other item returns false.
            if (pref != null) {
                if (urlMap.containsKey(pref.getKey())) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String) urlMap.get(pref.getKey())));

                    // Started with FLAG_ACTIVITY_NEW_TASK; without a browser,
                    // ActivityNotFoundException is caught and a toast is shown instead.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // ブラウザが無い場合の処理
                        Toast.makeText(getActivity(), R.string.eo_str_0498, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }

            if (!(pref instanceof CheckBoxPreference)) {
                return false;
            }

            // Only a result of 0 opens the dialog; the tag lookup stops a second dialog on
            // repeated clicks, and a null message shows nothing.
            if (ConsentPreferenceManager
                    .getInstance(getActivity().getApplicationContext())
                    .isAgreedFor(pref.getKey()) == 0) {
                final FragmentManager manager = getParentFragmentManager();
                if (manager.findFragmentByTag("reConsentDialog") == null) {
                    String msg = PolicyNoticeDialogFragment.buildPolicyMessage(getActivity());

                    if (msg != null) {
                        PolicyNoticeDialogFragment.newInstanceWithKey(msg, pref.getKey()).show(manager, "reConsentDialog");
                    }
                }
            }
            // Returning false lets the CheckBoxPreference toggle itself; onPositiveResult ticks it
            // again once consent is given.
            return false;
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            final FragmentActivity activity = getActivity();

            // The switch is only built here; onStart places it in the action bar and sets its
            // state.
            if (!EditionUtility.isNfpEdition(activity.getApplicationContext())) {
                mainSwitch = new Switch(activity);
                mainSwitch.setPaddingRelative(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.switch_right_padding), 0);
                mainSwitch.setOnCheckedChangeListener(this);
            } else {
                // NFPエディションではスイッチを置かず、Emoparが無効なら項目を無効表示にする
                if (!consent.isEmoparEnabled()) {
                    setSectionsEnabled(false);
                }
            }

            // A click on the data item opens SettingDataActivity2 through openSettingData.
            findPreference("setting_data").setOnPreferenceClickListener(preference -> openSettingData(activity, preference));
        }


        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Request code 0 comes from openSettingData; RESULT_OK from it closes the whole
            // settings activity, and every other result is ignored.
            switch (requestCode) {
                case 0:
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // 設定画面を閉じる
                            this.getActivity().finish();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Only the action bar switch is handled here.
            if (buttonView != mainSwitch) {
                return;
            }

            // Skips the programmatic changes made in the off-dialog callbacks and in onStart.
            if (ignoreChange) {
                return;
            }

            if (isChecked) {
                final int state = WelcomeSheetWrapper.getWelcomeSheetState();

                // State 1 always shows WelcomeSheetWarnDialogFragment; state 2 shows
                // SimpleDialogFragment only while the flag is off and agreed is false; any other
                // state goes on to enable at once.
                if (state == 1 || (!consent.isEmoparEnabled() && state == 2 && !agreed)) {
                    final DialogFragment dialog = (state == 1) ? new WelcomeSheetWarnDialogFragment() : new SimpleDialogFragment();

                    dialog.show(getFragmentManager(), "WELCOMESHEET_MICKEY_WARN");

                    // The switch is put back off and the flag stored false; accepting the
                    // SimpleDialogFragment later calls onConfirm, which turns it on again.
                    buttonView.setChecked(false);
                    consent.setEmoparEnabled(false);

                    return;
                }

                // The flag is stored before the pending-restore dialog, which only informs and
                // cannot be cancelled by back.
                consent.setEmoparEnabled(true);
                if (consent.isPendingRestore()) {
                    final DialogFragment dialog = new PendingRestoreDialogFragment();
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "DIALOG_PENDING_RESTORE_WARN");
                }
            } else {
                // The switch already shows off, but the flag is unchanged until the user answers;
                // the dialog cannot be cancelled, so one of the two callbacks decides.
                offDialog = new OffAlertDialogFragment();
                offDialog.setCancelable(false);
                offDialog.setListener(new OffAlertDialogFragment.OffAlertListener() {
                    @Override
                    public void onConfirmed() {
                        // ignoreChange wraps setChecked so this change does not reopen a dialog.
                        ignoreChange = true;
                        buttonView.setChecked(false);
                        ignoreChange = false;
                        agreed = false;
                        consent.setEmoparEnabled(false);
                        offDialog = null;
                    }

                    @Override
                    public void onCanceled() {
                        ignoreChange = true;
                        // Cancelling puts the switch back on; the stored flag was never changed.
                        buttonView.setChecked(true);
                        ignoreChange = false;
                        offDialog = null;
                    }
                });
                offDialog.show(getFragmentManager(), "DIALOG_OFF_ALERT");
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // An unanswered dialog is dropped when paused; the flag keeps its old value and
            // onStart resyncs the switch from it.
            if (offDialog != null) {
                offDialog.dismiss();
                offDialog = null;
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            final Context activity = getActivity();

            // The NFP edition has no switch, so nothing below applies.
            if (EditionUtility.isNfpEdition(activity.getApplicationContext())) {
                return;
            }

            // The cast assumes the fragment is hosted by EmoparSettingActivity.
            final ActionBar ab = ((EmoparSettingActivity) activity).getSupportActionBar();

            if (ab == null) {
                return;
            }

            // Row 0 matches checked and row 1 unchecked; the thumb and track arrays follow the
            // same order, so checked gets the active colors and unchecked the inactive ones.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked}
            };
            int[] thumb = new int[]{
                    getResources().getColor(R.color.switch_active_thumb, null)
                    , getResources().getColor(R.color.switch_deactive_thumb, null)
            };
            int[] track = new int[]{
                    getResources().getColor(R.color.switch_active_track, null)
                    , getResources().getColor(R.color.switch_deactive_track, null)
            };

            mainSwitch.setThumbTintList(new ColorStateList(states, thumb));
            mainSwitch.setTrackTintList(new ColorStateList(states, track));
            mainSwitch.setTrackTintMode(PorterDuff.Mode.DST_ATOP);

            // The mask limits the change to the custom-view bit, leaving the other display options
            // as they were.
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(mainSwitch, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));

            // The switch is resynced from the stored flag on every start, under ignoreChange so
            // that the resync asks and stores nothing. The sections are disabled whenever it is off.
            ignoreChange = true;
            if (consent.isEmoparEnabled()) {
                mainSwitch.setChecked(true);
            } else {
                mainSwitch.setChecked(false);
                // Sections are only disabled here; re-enabling comes from onEmoparStateChanged
                // with state 1.
                setSectionsEnabled(false);
            }
            ignoreChange = false;

            AppThemeKt.applyActionBarIcon(context, ab);

            // With a stored name the summary shows it; otherwise one of two fixed strings is
            // chosen by availability.
            PreferenceScreen cocoroid = (PreferenceScreen) findPreference("preference_emopa_cocoroid");
            String userName = CocoroPrefs.getCocoroName(context);
            if (userName != null) {
                cocoroid.setSummary(getResources().getString(R.string.eo_str_0857, userName));

                // 最後に取得した時間から1日過ぎたらニックネームを更新する
                long time = CocoroPrefs.getNameGetTime(context);
                // One day in milliseconds, 86,400,000. Example: a name fetched 25 hours ago gives
                // now - time = 90,000,000, which is greater, so a fetch thread starts.
                long delta = 1000 * 60 * 60 * 24;
                long now = System.currentTimeMillis();
                if (now - time > delta) {
                    DebugLog.debugLog(TAG, "update UserName");
                    (new LoginHelperThread(context, LoginHelper.Step.GETUSERNAME, 3)).start();
                }
            } else {
                if (ApplianceUtility.isGooglePlayAvailable(context)) {
                    cocoroid.setSummary(getResources().getString(R.string.eo_str_0859));
                } else {
                    cocoroid.setSummary(getResources().getString(R.string.eo_str_0858));
                }
            }

            // Absent when the oversea edition removed it. A light config shows its base path, any
            // other shows the first value of its pair, and a null store or config leaves the
            // summary as it is.
            PreferenceScreen characterPref = (PreferenceScreen) findPreference("preference_emopa_select");
            if (characterPref != null) {
                CharacterStore cMgr = CharacterRepositoryProvider
                        .getInstance(requireContext());
                ScenarioConfig config = null;
                if (cMgr != null) {
                    config = cMgr.getCurrentCharacter();
                }
                if (config != null) {
                    String path = "";
                    if (config.isLight()) {
                        path = config.getBasePath();
                    } else {
                        path = config.getPair().getFirst();
                    }
                    characterPref.setSummary(path);
                }
            }
        }
    }

    /**
     * Synchronized, so at most one dialog exists; skipped while finishing. It cannot be cancelled,
     * so it stays until state 1 or 3 or a disconnect dismisses it.
     */
    private synchronized void showProgressDialog() {
        if (progressDialog == null && (!isFinishing())) {
            DebugLog.debugLog(TAG, "showProgressDialog");
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.eo_str_0090));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // NFPエディションではダイアログのウィンドウ表示を調整する
            if (EditionUtility.isNfpEdition(getApplicationContext())) {
                ScrollIndicatorHelper actionBar = ScrollIndicatorHelper.of(progressDialog.getWindow());
                actionBar.setColor(0, "");
                actionBar.setFlag(0, false);
                actionBar.apply();
            }
        }
    }

    private synchronized void dismissProgressDialog() {
        // Skipped while finishing, like showProgressDialog.
        if (progressDialog != null && (!isFinishing())) {
            DebugLog.debugLog(TAG, "dismissProgressDialog");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * State 0 shows the wait dialog; states 1 and 3 set the sections, enabled only for 1, then
     * dismiss the dialog and reapply the theme; any other value is ignored.
     */
    private void onEmoparStateChanged(final int newState) {
        DebugLog.debugLog(TAG, "onEmoparStateChanged(" + newState + ")");
        switch (newState) {
            case 0:
                showProgressDialog();
                break;
            case 1: // fall through
            case 3:
                // The fragment sits in the content container; it is null when the activity
                // forwarded elsewhere without showing settings.
                final SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment != null) {
                    fragment.setSectionsEnabled(newState == 1);
                }
                dismissProgressDialog();
                AppThemeKt.applyThemeMode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
                break;
            default:
                break;
        }
    }

    /*
     * 表示中の設定画面へ確認結果を渡す
     */
    @Override
    public void onConfirm() {
        // The consent dialog reports to the activity, which passes the result to the fragment
        // shown in the content container; any other fragment is ignored.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof SimpleDialogFragment.SimpleDialogListener) {
            ((SimpleDialogFragment.SimpleDialogListener) fragment).onConfirm();
        }
    }

    /**
     * replace keeps a single SettingsFragment in the content container.
     */
    private void showSettingsFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    /**
     * A non-empty host overrides fromSource; a null URI or empty host leaves it as it is.
     */
    private void handleIntentUri(final Uri uri) {
        if (uri == null) {
            return;
        }

        final String host = uri.getHost();
        if (!TextUtils.isEmpty(host)) {
            this.fromSource = host;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification情報を削除する。
        SettingNotifier sm = new SettingNotifier();
        sm.cancelNotification(getApplicationContext());

        // 同意画面の表示が必要か判断するためのチェック
        final boolean agreed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                "preference_acceptable_policy_agreement", false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A linked flag without a link token is cleared, so later code sees the account as not
        // linked.
        boolean linked = pref.getBoolean(getString(R.string.pref_key_cocoro_linked), false);
        // 連携済みなのにリンクトークンが無い場合は連携状態を解除する
        if (linked && CocoroPrefs.getLinkToken(this) == null) {
            DebugLog.debugLog(TAG, "no linktoken");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.pref_key_cocoro_linked), false).apply();
        }

        // The extra is read first and the URI host after it, so a host wins over the extra.
        fromSource = getIntent().getStringExtra("from");
        if (fromSource == null) {
            fromSource = "nodata";
        }

        handleIntentUri(getIntent().getData());

        // 同意の有無状態で、処理を分岐
        if (!agreed) {
            // 未同意の場合
            final Intent intent = new Intent();

            intent.setClass(this, StartupTutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            finish();
        } else {
            final ConsentPreferenceManager pm = ConsentPreferenceManager.getInstance(getApplicationContext());
            if (pm.hasNotAgreed()) {
                final Intent intent = new Intent();

                intent.setClass(this, ReConsentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            } else if (!ValvoRioInstaller.isInstalled()) {
                // インストールに失敗している場合の処置
                ErrorDialogFragment.newInstance(11103).show(getSupportFragmentManager(), "InstallFailedDialog");
                showSettingsFragment();
            } else if (fromSource.equals(DeckActivity2.class.getName())
                    || fromSource.equals(DeckActivity2.class.getName())) {
                // 呼び出し元がDeckActivity2なら設定画面を表示
                showSettingsFragment();
            } else {
                // 呼び出し元がDeckActivity2の場合以外なら起動を試みる
                PreferenceStore consent = new PreferenceStore(getApplicationContext());
                // Target by fromSource: "nodata" opens LauncherActivity, "launchaiotsetting" opens
                // SettingApplianceActivity, and anything else opens DeckActivity2. NEW_TASK with
                // CLEAR_TASK replaces the existing task, and the zero transition removes the
                // animation.
                if (consent.isEmoparEnabled()) {
                    // Emoparが有効なら起動
                    final Intent intent = new Intent();
                    // 呼び出し元の指定が無ければランチャ画面を起動
                    if (fromSource.equals("nodata")) {
                        intent.setClass(this, LauncherActivity.class);
                    } else if (fromSource.equals("launchaiotsetting")) {
                        // IoT 設定画面へ遷移する
                        intent.setClass(this, SettingApplianceActivity.class);
                    } else {
                        // それ以外はホーム画面を起動
                        intent.setClass(this, DeckActivity2.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    // Emoparが無効なら、設定画面表示
                    showSettingsFragment();
                }
            }
        }

        // EmoPaサービス開始
        if (EmoparService.startServiceIfOwner(getApplicationContext())) {
            // サービス状態を判定して、状態に応じてメイン画面を制御する
            bindService(new Intent(getApplicationContext(), EmoparService.class), serviceConnection, 0);
        } else {
            // The service start above runs on every path, even after finish(). When it returns
            // false no bind is made, emoparService stays null, and onDestroy's unbind is caught.
            Toast.makeText(this, R.string.eo_str_0507, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before unbinding, so no state callback reaches a destroyed
        // activity.
        if (emoparService != null) {
            emoparService.removeListener(stateListener);
        }
        try {
            // unbindService throws when no bind happened or the disconnect has already unbound.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // 既に解除済み
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // When the flag is on, back also opens DeckActivity2 with CLEAR_TOP; super still runs, so
        // the default back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final PreferenceStore consent = new PreferenceStore(getApplicationContext());

            if (consent.isEmoparEnabled()) {
                // Emoparが有効なら、独自ホーム画面へ遷移する
                Intent intent = new Intent(this, DeckActivity2.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Only fromSource changes here; onResume, which runs after onNewIntent, acts on it.
        handleIntentUri(intent.getData());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar home button closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same agreement key as onCreate is checked again on every resume.
        final boolean agreed = pref.getBoolean("preference_acceptable_policy_agreement", false);
        if (!agreed) {
            // 未同意の場合
            final Intent intent = new Intent();

            intent.setClass(this, StartupTutorialActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            finish();
        }

        // IoT 設定画面への遷移が指定されていれば遷移し、指定を消す
        if (!TextUtils.isEmpty(fromSource) && fromSource.equals("launchaiotsetting")){
            final Intent intent = new Intent();

            intent.setClass(this, SettingApplianceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            fromSource = "nodata";
        }

        // The listener is added again on each resume while bound.
        if (emoparService != null) {
            emoparService.addListener(stateListener);
        }

        // The wait dialog follows the service's running state each time the screen resumes.
        if (emoparService != null && emoparService.isServiceRunning()) {
            showProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }


    /**
     * The listener is a plain field, not saved state; a fragment recreated by the framework starts
     * with it null, and its buttons then do nothing.
     */
    public static class OffAlertDialogFragment extends DialogFragment {
        interface OffAlertListener {
            void onConfirmed();

            void onCanceled();
        }

        private OffAlertListener listener = null;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The color is formatted as eight hex digits and the first two are dropped. Example:
            // 0xff3366cc becomes "ff3366cc", then "3366cc", which the neutral button's HTML uses.
            final String sColor = String.format("%08x", getActivity().getColor(R.color.emoparApptheme)).substring(2);

            // The positive OK button cancels turning off; the colored neutral button confirms it.
            return MaterialDialogs.createDialogBuilder(getActivity())
                    .setMessage(Html.fromHtml(getString(R.string.eo_str_tia_0579)))
                    .setPositiveButton(R.string.eo_str_ok, OffAlertDialogFragment.this::notifyCanceled)
                    .setNeutralButton(Html.fromHtml(getString(R.string.eo_str_tia_0578, sColor)), OffAlertDialogFragment.this::notifyConfirmed)
                    .create();
        }

        void setListener(final OffAlertListener listener) {
            this.listener = listener;
        }

        private void notifyConfirmed(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onConfirmed();
            }
        }

        private void notifyCanceled(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onCanceled();
            }
        }
    }


    /**
     * Informational only: the close button has no listener and just dismisses.
     */
    public static class PendingRestoreDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.eo_str_0518);
            builder.setMessage(R.string.eo_str_0517);
            builder.setPositiveButton(R.string.eo_str_close, null);

            return builder.create();
        }
    }

}
