/*
 * Runs a settings screen for backup and restore. The activity puts a PreferenceFragmentCompat into
 * its content area and passes dialog callbacks, activity results and permission results on to that
 * fragment. The fragment binds its preferences and listeners in onCreatePreferences, then builds a
 * new BackupStateManager in each onResume and asks it for backup status. The status comes back in
 * onBackupStatus, which sets summaries and enabled states. A toggle or click may start a login
 * screen, an account picker, a permission dialog or a background thread, each tagged with a
 * request code, and onActivityResult or onRequestPermissionsResult picks the flow up from that
 * code. selectedGoogleAccount, backupInfo and firstPermissionRequest are the state these paths
 * share and update.
 */
package jp.co.welrirel.android.emopar.preference

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import app.dialog2.ChoiceDialogFragment
import app.dialog2.ProgressDialogFragment
import app.util.DebugLog
import app.notification.NotificationHelper
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.BackupAccountDialogFragment
import app.permission.dialog.PermissionRationaleFragment
import app.settings.PreferenceStore
import settings.AppPreferences
import app.db.SharedDataStore
import app.device.PermissionUtils
import app.device.applyActionBarIcon

import com.google.android.gms.common.AccountPicker

import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.backup.BackupHelper
import jp.co.welrirel.android.emopar.backup.BackupStateManager
import jp.co.welrirel.android.emopar.backup.GoogleDriveBackupWorker
import jp.co.welrirel.android.emopar.backup.GoogleDriveManager
import jp.co.welrirel.android.emopar.backup.StorageAccessHelper
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDLoginActivity
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread
import jp.co.welrirel.android.emopar.startup.RestoreSelectActivity

/**
 * Hosts SettingDataFragment and implements the dialog listener interfaces so it can pass their
 * callbacks to that fragment. onBackupCancel and onCancel are empty, so cancelling those dialogs
 * changes nothing on this screen.
 */
@Suppress("deprecation", "UnusedDeclaration")
public class SettingDataActivity2 public constructor() : AppCompatActivity(), AppSettingsFragment.SettingsListener, StorageAccessHelper.StorageAccessRequestDialog.Listener, BackupAccountDialogFragment.BackupListener {
    /**
     * Assigned in onCreate and read by every forwarding method, so it must be set before any
     * dialog, result or permission callback arrives.
     */
    private lateinit var mDataFragment: SettingDataFragment

    /**
     * A positive answer in the backup-account dialog makes the fragment start Google Drive
     * auto-backup pairing under a progress dialog.
     */
    override fun onBackupPositive(dialog: DialogInterface, which: Int) {
        mDataFragment.onBackupPositive(dialog, which)
    }

    /**
     * Forwarded to the fragment, whose override is empty.
     */
    override fun onBackupNegative(dialog: DialogInterface, which: Int) {
        mDataFragment.onBackupNegative(dialog, which)
    }

    override fun onBackupCancel(dialog: DialogInterface) {
    }

    override fun onCancel(dialog: DialogInterface) {
    }

    /**
     * A negative answer in the settings dialog turns the cocoro backup switch off through the
     * fragment, both its checked state and its switch widget.
     */
    override fun onNegative(dialog: DialogInterface, which: Int) {
        mDataFragment.onCocoroLoginDialogCancel(dialog, which)
    }

    /**
     * The fragment's storage-access callbacks are empty, so forwarding here and in
     * onRequestDismissed has no effect on the screen.
     */
    override fun onRequestCancelled(dialog: DialogInterface) {
        mDataFragment.onRequestCancelled(dialog)
    }

    override fun onRequestDismissed(dialog: DialogInterface) {
        mDataFragment.onRequestDismissed(dialog)
    }

    /**
     * Creates a new fragment and replaces the content view with it. commit() schedules the
     * transaction, so the fragment's preferences are bound only after this method has returned.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mDataFragment = SettingDataFragment()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, mDataFragment).commit()

        applyActionBarIcon(applicationContext, getSupportActionBar())

    }

    /**
     * The home button finishes the activity instead of navigating to a parent, and it leaves the
     * result unset.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles results of activities started through this activity. The fragment's own
     * startActivityForResult calls (codes 1, 3 and 6) reach the fragment directly. Codes 4, 5, 281
     * and 1001 are passed to the fragment here. Code 0 comes from the reset screen, which
     * ResetClickListener starts through the activity. Any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DebugLog.debugLog("SettingDataActivity2", "Activity onActivityResult requestCode:$requestCode resultCode:$resultCode")
        when (requestCode) {
            // The fragment has branches for 4, 5 and 281. Without this relay those branches would
            // not run for results delivered to the activity.
            5, 281, 4 ->
                mDataFragment.onActivityResult(requestCode, resultCode, data)

            // Code 1001 is passed to the fragment, where the progress tracker's onAccessResult
            // decides what happens next.
            1001 -> mDataFragment.onActivityResult(requestCode, resultCode, data)

            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Close this screen as well when the data reset screen reports success
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

        }
    }

    /**
     * Every permission result goes to the fragment, and super is not called. The fragment acts
     * only when all listed permissions are now held.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        mDataFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object

    /**
     * Owns the state of the backup screen. It is registered as the BackupStatusListener for status
     * queries. The code wraps preference changes made from those callbacks in runOnUiThread. It
     * also implements the storage-access and backup-account listeners that the activity forwards
     * to it.
     */
    public class SettingDataFragment public constructor() : PreferenceFragmentCompat(), BackupStateManager.BackupStatusListener, StorageAccessHelper.StorageAccessRequestDialog.Listener, BackupAccountDialogFragment.BackupListener {
        /**
         * Stays true until the first permission request on this fragment instance. It is ORed with
         * shouldShowRationale, so the first request always shows the rationale dialog. After that,
         * a denial with no rationale shows the not-granted dialog instead. It is not saved, so a
         * new fragment instance starts at true again.
         */
        private var firstPermissionRequest: Boolean = true

        private lateinit var settingPrefMng: PreferenceStore
        /**
         * Holds the last status delivered to onBackupStatus. It is null before the first callback
         * and after grants 200 and 250 clear it. Handlers read its cocoro and drive codes, and a
         * value of -3 sends them to the permission path. The Drive click and auto-backup handlers
         * do nothing while it is null.
         */
        private var backupInfo: BackupStateManager.BackupStatus? = null
        /**
         * Every preference field from here on is bound once in onCreatePreferences. A missing key
         * or a wrong custom type throws there, before any listener can use the field.
         */
        private lateinit var cocoroIDBackupSettingPreference: CocoroBackupPreference
        private lateinit var cocoroIDBackupPreference: Preference
        private lateinit var googleDriveAutoBackupPreference: AutoBackupPreference
        /**
         * Rebuilt in every onResume with the account resolved at that moment. It is first assigned
         * in onResume, not in onCreatePreferences, so handlers and the media receiver always use
         * the instance from the latest resume.
         */
        private lateinit var mBackupStateManager: BackupStateManager
        private lateinit var googleDriveBackupPreference: GoogleDriveBackupPreference
        private lateinit var sdBackupPreference: Preference
        private lateinit var restorePrefrence: Preference

        /**
         * Holds the Google account name in use. It is null when the stored name matches no device
         * account and when the device has none. resolveGoogleAccount and the picker results for
         * codes 1 and 6 set it. The Drive flows read it and send it as the default_google_account
         * extra.
         */
        var selectedGoogleAccount: String? = null
            private set

        /**
         * Registered in onResume and unregistered in onPause, both only when
         * BackupHelper.isModelSupported() is true. A media-scanner-finished broadcast enables the
         * SD entry and an eject broadcast disables it.
         */
        private val mediaStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                when (action) {
                    Intent.ACTION_MEDIA_SCANNER_FINISHED -> updateSdBackupState(true)
                    Intent.ACTION_MEDIA_EJECT -> updateSdBackupState(false)
                }
                // Runs for every broadcast this receiver gets, so status summaries are refreshed
                // after each media change. The result arrives in onBackupStatus.
                mBackupStateManager.queryBackupStatusAsync(true, true, true, false,
                        true, this@SettingDataFragment)
            }
        }

        /**
         * Changes the SD entry only when the model is supported and backup is enabled. A media
         * event therefore never turns on an entry that onCreatePreferences disabled.
         */
        private fun updateSdBackupState(accessible: Boolean) {
            if (BackupHelper.isModelSupported()) {
                if (mBackupStateManager.isBackupEnabled()) {
                    requireActivity().runOnUiThread { sdBackupPreference.setEnabled(accessible) }
                }
            }
        }

        /**
         * Reached through the activity's onNegative. It clears both the checked state and the
         * switch widget, as every reset of this switch in the fragment does, so the two stay the
         * same.
         */
        fun onCocoroLoginDialogCancel(dialog: DialogInterface, which: Int) {
            cocoroIDBackupSettingPreference.setChecked(false)
            cocoroIDBackupSettingPreference.setSwitchChecked(false)
        }

        override fun onRequestCancelled(dialog: DialogInterface) {
        }

        override fun onRequestDismissed(dialog: DialogInterface) {
        }

        /**
         * Loads the XML and looks up each preference by key, casting some to custom types.
         * Listeners are attached before the backup-enabled check runs, and that check may then
         * disable the entries.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            addPreferencesFromResource(R.xml.setting_data_prefs2)
            settingPrefMng = PreferenceStore(activity)


            var tempAllKey = getString(R.string.allSaveKey)
            // The key comes from a string resource, and the same key is read from default
            // SharedPreferences in onResume to restore the switch.
            cocoroIDBackupSettingPreference = findPreference<Preference>(tempAllKey) as CocoroBackupPreference
            cocoroIDBackupSettingPreference.setOnPreferenceChangeListener(CocoroBackupChangeListener())

            tempAllKey = "preference_backup_to_cocoro"
            cocoroIDBackupPreference = findPreference<Preference>(tempAllKey)!!
            // The run entry is enabled only when a link token is stored.
            // CocoroBackupChangeListener computes this again on each toggle, and onBackupStatus
            // may change it later.
            val accessCocoroID = CocoroPrefs.hasLinkToken(activity)
            cocoroIDBackupPreference.setEnabled(accessCocoroID)
            cocoroIDBackupPreference.setOnPreferenceClickListener(CocoroBackupClickListener())

            tempAllKey = getString(R.string.autoBackupKey)
            googleDriveAutoBackupPreference = findPreference<Preference>(tempAllKey) as AutoBackupPreference
            googleDriveAutoBackupPreference.setOnPreferenceChangeListener(AutoBackupChangeListener())

            tempAllKey = "preference_backup_to_google_drive"
            googleDriveBackupPreference = findPreference<Preference>(tempAllKey) as GoogleDriveBackupPreference
            // The Drive entry has two click targets: its icon opens the account picker and the
            // rest of its layout opens the backup flow.
            googleDriveBackupPreference.setOnIconClickListener(GoogleDriveAccountClickListener())
            googleDriveBackupPreference.setOnLayoutClickListener(GoogleDriveBackupClickListener())

            tempAllKey = "preference_backup_to_sd"
            sdBackupPreference = findPreference<Preference>(tempAllKey)!!

            tempAllKey = "preference_sd_backup"
            // The category keyed preference_sd_backup is removed from the screen right after it is
            // looked up. sdBackupPreference is looked up before the removal, and later code still
            // sets its summary and enabled state.
            val category = findPreference<Preference>(tempAllKey) as PreferenceCategory
            getPreferenceScreen().removePreference(category)

            // A BackupStateManager with a null account is created only to call isBackupEnabled(),
            // because mBackupStateManager is not assigned until onResume. When the check is false,
            // every backup entry is disabled here, and updatePreferenceStates ANDs the same check
            // so status updates leave them off.
            if (!BackupStateManager(requireContext(), null).isBackupEnabled()) {
                cocoroIDBackupSettingPreference.setEnabled(false)
                cocoroIDBackupPreference.setEnabled(false)
                googleDriveAutoBackupPreference.setEnabled(false)
                googleDriveBackupPreference.setActionsEnabled(false)
                sdBackupPreference.setEnabled(false)
            }

            tempAllKey = "preference_restore"
            restorePrefrence = findPreference<Preference>(tempAllKey)!!
            restorePrefrence.setOnPreferenceClickListener(RestoreClickListener())
            // The reset entry is read as nullable, so the click listener is attached only when the
            // XML contains it.
            val reset = findPreference<Preference>("preference_reset") as PreferenceScreen?
            reset?.setOnPreferenceClickListener(ResetClickListener())

        }

        override fun onBackupNegative(dialog: DialogInterface, which: Int) {
        }

        override fun onBackupCancel(dialog: DialogInterface) {
        }

        /**
         * Reached when the conflict dialog shown for auto-backup results 3 and 4 is accepted.
         * Pairing then starts again under a progress dialog.
         */
        override fun onBackupPositive(dialog: DialogInterface, which: Int) {
            runGoogleAutoBackup()
        }

        // Pairs a GUID on Google Drive in the background while a progress dialog is shown
        private fun runGoogleAutoBackup() {
            // The dialog cannot be cancelled, so the user stays on the screen while pairing runs.
            // performGoogleAutoBackup dismisses it on each of its return paths.
            val progressDialog = ProgressDialogFragment()
            progressDialog.setCancelable(false)
            progressDialog.show(childFragmentManager, "onGoogleAutoBackupDialogPositiveButtonClickImpl")
            // Pairing runs on a new thread so it does not block the UI thread. The companion
            // function receives the fragment and the dialog as parameters.
            Thread { performGoogleAutoBackup(this, progressDialog) }.start()
        }

        /**
         * Branches on the request code. Codes 1, 3 and 6 come from this fragment's own
         * startActivityForResult calls: the account picker, the login screen, and the picker used
         * during cocoro setup. Codes 4, 5, 281 and 1001 reach this method through the activity's
         * relay.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            DebugLog.debugLog("SettingDataActivity2", "Fragment onActivityResult requestCode:$requestCode resultCode:$resultCode")
            super.onActivityResult(requestCode, resultCode, data)
            // Any result other than RESULT_CANCELED counts as a pick. If the extras are missing or
            // hold no KEY_ACCOUNT_NAME, null is stored and null is set on the manager.
            if (requestCode == 1 && resultCode != Activity.RESULT_CANCELED) {
                // Google Drive 自動バックアップアカウント
                val bundle = data?.extras
                val account = bundle?.getString(AccountManager.KEY_ACCOUNT_NAME)
                DebugLog.debugLog("SettingDataActivity2", "onAccountSelected:${account}")
                selectedGoogleAccount = account
                // Stored under default_google_account, which resolveGoogleAccount reads on the
                // next onResume. A name that no longer matches a device account then resolves to
                // null.
                SharedDataStore.putString(activity, "default_google_account", selectedGoogleAccount)
                // Only the account on the existing manager changes here. The status and the Drive
                // summary are refreshed by the next onResume, which builds a new manager.
                mBackupStateManager.setAccount(selectedGoogleAccount)
            } else if (requestCode == 6) {
                // cocoro ID選択後のdrive選択
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling the picker turns the cocoro switch off, so it cannot stay on
                    // without a Google account.
                    cocoroIDBackupSettingPreference.setChecked(false)
                    cocoroIDBackupSettingPreference.setSwitchChecked(false)
                    return
                }
                val bundle = data?.extras
                val account = bundle?.getString(AccountManager.KEY_ACCOUNT_NAME)
                DebugLog.debugLog("SettingDataActivity2", "onAccountSelected:${account}")
                selectedGoogleAccount = account
                SharedDataStore.putString(activity, "default_google_account", selectedGoogleAccount)

                // A successful pick turns the cocoro switch on. Unlike code 1, this branch does
                // not pass the account to mBackupStateManager.
                cocoroIDBackupSettingPreference.setChecked(true)
                cocoroIDBackupSettingPreference.setSwitchChecked(true)

            } else if (requestCode == 3) {
                // cocoro Login直後のトリガー
                if (resultCode == Activity.RESULT_CANCELED) {
                    // 失敗なので、OFFに戻す
                    DebugLog.logError("SettingDataActivity2", "can not login cocoroID")
                    cocoroIDBackupSettingPreference.setChecked(false)
                    cocoroIDBackupSettingPreference.setSwitchChecked(false)
                } else {
                    // cocoroID Login
                    updateCocoroIdSummary()

                    // If any account permission is missing, a request is made under code 200. A
                    // grant for 200 replays CocoroBackupChangeListener with true. The account
                    // check below still runs in the same pass.
                    val context = requireContext()
                    if (!PermissionUtils.hasAllPermissions(context, BackupStateManager.accountPermissions)) {
                        if (PermissionUtils.shouldShowRationale(requireActivity(), BackupStateManager.accountPermissions) || firstPermissionRequest) {
                            firstPermissionRequest = false
                            val permissions = PermissionUtils.getMissingPermissions(requireContext(), BackupStateManager.accountPermissions)
                            showPermissionRequestDialog(200, permissions)
                        } else {
                            showPermissionNotGrantedDialog(200)
                        }
                    }

                    // login直後のトリガー
                    val accountName = SettingBackupData.getDefaultGoogleAccountName(requireContext())
                    // When no default Google account is stored, a dialog that cannot be cancelled
                    // asks for one. Accepting opens the picker for code 6 with the current account
                    // preselected, and declining turns the cocoro switch off.
                    if (TextUtils.isEmpty(accountName)) {
                        val newInstance = ChoiceDialogFragment.newInstance(1, object : ChoiceDialogFragment.AccountDialogListener {
                            override fun onAccept() {
                                val nowAccount = selectedGoogleAccount?.let { Account(it, "com.google")}
                                val intent = AccountPicker.newChooseAccountIntent(AccountPicker.AccountChooserOptions.Builder()
                                        .setAllowableAccountsTypes(listOf("com.google"))
                                        .setSelectedAccount(nowAccount)
                                        .setAlwaysShowAccountPicker(true)
                                        .build())
                                startActivityForResult(intent, 6)
                            }
                            override fun cancel() {
                                cocoroIDBackupSettingPreference.setChecked(false)
                                cocoroIDBackupSettingPreference.setSwitchChecked(false)
                            }
                        })
                        newInstance.setCancelable(false)
                        newInstance.show(childFragmentManager, "accountRequestDialog")
                    }
                }
            } else if (requestCode == 1001) {
                // onAccessResult decides the outcome. A result of 0 opens the backup data screen
                // with the current account, and -2 asks for SD card access again. Any other value
                // does nothing.
                val result = mBackupStateManager.getProgressTracker().onAccessResult(requireContext(), resultCode, data)
                if (result == 0) {
                    val intent = Intent(activity, SettingBackupData::class.java)
                    intent.putExtra("default_google_account", selectedGoogleAccount)
                    requireContext().startActivity(intent)
                } else if (result == -2) {
                    mBackupStateManager.getProgressTracker().requestSdCardAccess(activity)
                }
            } else if (requestCode == 4) {
                // Only RESULT_OK opens the Drive backup screen with the current account. Any other
                // result leaves the screen as it is.
                if (resultCode == Activity.RESULT_OK) {
                    val intent = Intent(activity, SettingBackupGoogleDrive::class.java)
                    intent.putExtra("default_google_account", selectedGoogleAccount)
                    requireContext().startActivity(intent)
                }
            } else if (requestCode == 5) {
                // autoバックアップトリガー
                if (resultCode == Activity.RESULT_OK) {
                    runGoogleAutoBackup()
                } else {
                    // Any result other than RESULT_OK cancels the scheduled Drive backup work.
                    GoogleDriveBackupWorker.cancelBackup(requireContext())
                }
            } else if (requestCode == 281) {
                // Reached after returning from the settings screen shown for code 281. The branch
                // continues only if every account permission is now held.
                if (!PermissionUtils.hasAllPermissions(requireContext(), BackupStateManager.accountPermissions)) {
                    return  // 権限無しはなにもできない
                }
                // Reuses the grant path with empty arrays. The 281 branch there runs only if
                // hasAllPermissions accepts the empty list.
                onRequestPermissionsResult(requestCode, arrayOf(), IntArray(0))
            }
        }

        /**
         * Uses the same isModelSupported() condition as the registration in onResume, so each
         * unregister matches a register.
         */
        override fun onPause() {
            if (BackupHelper.isModelSupported()
            ) {
                requireContext().unregisterReceiver(mediaStateReceiver)
            }
            super.onPause()
        }

        /**
         * Acts only when every permission in the result is now held, so a denial leaves the
         * switches as they are. Each code resumes the flow that asked for it: 200 the cocoro
         * switch, 250 the cocoro run entry, 275 the Drive entry, 280 the account picker, and 281
         * the auto-backup switch.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            DebugLog.debugLog("SettingDataActivity2", "onRequestPermissionResult:" + requestCode)
            if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
                when (requestCode) {
                    200 -> {
                        // 権限解除後のトリガー
                        backupInfo = null
                        CocoroBackupChangeListener().onPreferenceChange(cocoroIDBackupSettingPreference, true)
                    }
                    250 -> {
                        // 権限解除後のトリガー
                        backupInfo = null
                        CocoroBackupClickListener().onPreferenceClick(cocoroIDBackupPreference)
                    }
                    275 -> {
                        // 権限解除後のトリガー
                        selectedGoogleAccount = resolveGoogleAccount()
                        mBackupStateManager.setAccount(selectedGoogleAccount)
                        val th = Thread {
                            val ret = mBackupStateManager.checkCertification(-1)
                            if (ret == 0) {
                                val intent = Intent(activity, SettingBackupGoogleDrive::class.java)
                                intent.putExtra("default_google_account", selectedGoogleAccount)
                                requireContext().startActivity(intent)
                            } else {
                                mBackupStateManager.checkCertification(4)
                            }
                        }
                        th.start()
                    }
                    280 -> {
                        // 権限解除後のトリガー
                        val nowAccount = selectedGoogleAccount?.let { Account(it, "com.google") }
                        val intent = AccountPicker.newChooseAccountIntent(AccountPicker.AccountChooserOptions.Builder()
                                .setAllowableAccountsTypes(listOf("com.google"))
                                .setSelectedAccount(nowAccount)
                                .setAlwaysShowAccountPicker(true)
                                .build())
                        // The pick comes back as code 1 and is stored as the default account.
                        startActivityForResult(intent, 1)
                    }
                    281 -> {
                        // 権限解除後のトリガー
                        selectedGoogleAccount = resolveGoogleAccount()
                        mBackupStateManager.setAccount(selectedGoogleAccount)
                        val th = Thread {
                            val ret = mBackupStateManager.checkCertification(-1)
                            if (ret == 0) {
                                runGoogleAutoBackup()
                            } else {
                                mBackupStateManager.checkCertification(5)
                            }
                        }
                        th.start()
                    }
                }

            }
        }

        /**
         * The account is resolved first because the new BackupStateManager is built with it. Then
         * the media receiver is registered, an async status query is started with the result
         * delivered to onBackupStatus, and the summaries and both switches are refreshed.
         */
        override fun onResume() {
            super.onResume()
            DebugLog.debugLog("SettingDataActivity2", "onResume")

            selectedGoogleAccount = resolveGoogleAccount()

            mBackupStateManager = BackupStateManager(requireContext(), selectedGoogleAccount)
            mBackupStateManager.setActivity(requireActivity())

            // Media broadcasts carry a file data URI, so without addDataScheme("file") this filter
            // would match none of them.
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_EJECT)
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
            filter.addDataScheme("file")

            if (BackupHelper.isModelSupported()
            ) {
                requireContext().registerReceiver(mediaStateReceiver, filter, Context.RECEIVER_EXPORTED)
            }

            // Uses the same arguments as the receiver and performGoogleAutoBackup. Summaries and
            // enabled states update when onBackupStatus is called.
            mBackupStateManager.queryBackupStatusAsync(true, true, true, false,
                    true, this)
            updateCocoroIdSummary()
            updateGoogleDriveSummary()
            // Both switches are reloaded from default SharedPreferences under allSaveKey and
            // autoBackupKey, with false when a key is missing. The checked state and the switch
            // widget are both set, so they match the stored value.
            var pref = false
            var preferenceManager = PreferenceManager.getDefaultSharedPreferences(activity)
            var key = getString(R.string.allSaveKey)
            pref = preferenceManager.getBoolean(key, false)
            if (!pref) {
                cocoroIDBackupSettingPreference.setChecked(false)
                cocoroIDBackupSettingPreference.setSwitchChecked(false)
            } else {
                cocoroIDBackupSettingPreference.setChecked(true)
                cocoroIDBackupSettingPreference.setSwitchChecked(true)
            }

            pref = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(getString(R.string.autoBackupKey), false)
            if (!pref) {
                googleDriveAutoBackupPreference.setChecked(false)
                googleDriveAutoBackupPreference.setSwitchChecked(false)
            } else {
                googleDriveAutoBackupPreference.setChecked(true)
                googleDriveAutoBackupPreference.setSwitchChecked(true)
            }
            NotificationHelper.showDataNotification(requireContext().applicationContext, false)
        }

        /**
         * Turns each numeric field of the status into summary text and an enable flag. A positive
         * value is formatted as a date and enables the entry. -1 gives no_backup_account and
         * leaves the entry off. -88 gives network_failed and -3 gives auth_failed, and both enable
         * it. For drive, -4 gives account_failed and leaves it off. Any other value leaves a null
         * summary and a disabled entry. For example, drive = -3 sets driveResult to auth_failed
         * and driveEnable to true.
         */
        override fun onBackupStatus(allInfo: BackupStateManager.BackupStatus) {
            backupInfo = allInfo
            var cocoroResult: String? = null
            var cocoroEnable = false
            var driveResult: String? = null
            var driveEnable = false
            var sdResult: String? = null
            var sdEnable = false

            if (allInfo.cocoro > 0L) {
                cocoroEnable = true
                cocoroResult = BackupStateManager.formatBackupDate(requireContext(), allInfo.cocoro)
            } else if (allInfo.cocoro.toInt() == -1) {
                cocoroResult = getString(R.string.no_backup_account)
            } else if (allInfo.cocoro.toInt() == -88) {
                cocoroEnable = true
                cocoroResult = getString(R.string.network_failed)
            } else if (allInfo.cocoro.toInt() == -3) {
                // For cocoro, -3 also turns the cocoro switch off on the UI thread, besides
                // setting the summary.
                requireActivity().runOnUiThread { disableCocoroIdBackup(this) }
                cocoroEnable = true
                cocoroResult = getString(R.string.auth_failed)
            }

            if (allInfo.drive > 0L) {
                driveEnable = true
                driveResult = BackupStateManager.formatBackupDate(requireContext(), allInfo.drive)
            } else if (allInfo.drive.toInt() == -1) {
                driveResult = getString(R.string.no_backup_account)
            } else if (allInfo.drive.toInt() == -88) {
                driveEnable = true
                driveResult = getString(R.string.network_failed)
            } else if (allInfo.drive.toInt() == -4) {
                driveResult = getString(R.string.account_failed)
            } else if (allInfo.drive.toInt() == -3) {
                driveEnable = true
                driveResult = getString(R.string.auth_failed)
            }

            // SD values are used only when a card is available. Otherwise sdResult stays null and
            // sdEnable stays false, so the entry is disabled and its summary is cleared.
            if (BackupHelper.isSdCardAvailable(
                            requireContext())
            ) {
                if (allInfo.sd > 0L) {
                    sdEnable = true
                    sdResult = BackupStateManager.formatBackupDate(requireContext(), allInfo.sd)
                } else if (allInfo.sd.toInt() == -88) {
                    sdEnable = true
                    sdResult = getString(R.string.network_failed)
                } else if (allInfo.sd.toInt() == -3) {
                    sdEnable = true
                    sdResult = getString(R.string.auth_failed)
                }
            }

            // All entry changes are applied in one posted block, using the values already computed
            // in local variables.
            requireActivity().runOnUiThread { updatePreferenceStates(this, cocoroResult, cocoroEnable, driveEnable, driveResult, sdResult, sdEnable) }

            var pref = AppPreferences.getInstance()
            // A pending NeedShowToast flag shows the cocoro_backup_disabled toast and is then set
            // to false. Later status updates therefore do not show it again.
            val needShowToast = pref.getBoolean("NeedShowToast", false)
            if (needShowToast) {
                requireActivity().runOnUiThread { showCocoroIdLoginToast(this) }
                pref = AppPreferences.getInstance()
                pref.putBoolean("NeedShowToast", false)
            }
        }

        /**
         * A value under google_account is used once: it is copied to default_google_account and
         * the old key is removed. Otherwise default_google_account is read. The name is then
         * checked against device accounts of type com.google. With no stored name, the first
         * device account is returned. With a stored name, the name is returned only if a device
         * account has exactly that name, otherwise null. For example, stored a with device
         * accounts [b, a] gives a, and stored c gives null.
         */
        private fun resolveGoogleAccount(): String? {
            var result: String? = null
            var account: String? = null
            if (SharedDataStore.containsKey(activity, "google_account")) {
                val temp = SharedDataStore.getString(activity, "google_account", null)
                SharedDataStore.removeKey(activity, "google_account")
                SharedDataStore.putString(activity, "default_google_account", temp)
                account = temp
            } else {
                // this default google account may be the previous google account.
                account = SharedDataStore.getString(activity, "default_google_account", null)
            }
            val accountManager = AccountManager.get(activity)
            val values = accountManager.getAccountsByType("com.google")
            if (null == account) {
                if (!values.isNullOrEmpty()) {
                    result = values[0]?.name
                }
            } else {
                val accountNum = values?.size ?: 0
                // support multi-accounts
                for (i in 0 until accountNum) {
                    if (values[i].name == account) {
                        result = account
                    }
                }
            }
            return result
        }

        /**
         * Chooses one of three summaries. An empty or missing name gives
         * setting_backup_account_null. With a name, isChecked() picks the on or off text, with the
         * name filled in.
         */
        private fun updateCocoroIdSummary() {
            val idName = CocoroPrefs.getCocoroName(activity)
            val isNull = TextUtils.isEmpty(idName)
            if (isNull) {
                cocoroIDBackupSettingPreference.setSummary(getString(R.string.setting_backup_account_null))
            } else {
                if (cocoroIDBackupSettingPreference.isChecked()) {
                    cocoroIDBackupSettingPreference.setSummary(getString(R.string.setting_backup_account_on, idName))
                } else {
                    cocoroIDBackupSettingPreference.setSummary(getString(R.string.setting_backup_account_off, idName))
                }
            }
        }

        /**
         * The update is posted to the UI thread, so the summary changes after the current onResume
         * has finished.
         */
        private fun updateGoogleDriveSummary() {
            requireActivity().runOnUiThread { updateGoogleDriveAutoBackupSummary(this) }
        }

        /**
         * Opens the restore selection screen, passing SettingDataActivity2's simple class name as
         * the from extra. Returning true marks the click as handled.
         */
        private inner class RestoreClickListener public constructor() : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                val shortcutIntent = Intent(activity, RestoreSelectActivity::class.java)
                shortcutIntent.putExtra("from", SettingDataActivity2::class.java.simpleName)
                requireActivity().startActivity(shortcutIntent)
                return true
            }
        }

        /**
         * Started through the activity rather than the fragment, so the result goes to the
         * activity's code 0 branch. On RESULT_OK that branch sets RESULT_OK and finishes the
         * activity.
         */
        private inner class ResetClickListener public constructor() : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(arg: Preference): Boolean {
                val intent = Intent(activity, SettingDeleteDataActivity::class.java)
                requireActivity().startActivityForResult(intent, 0)
                return true
            }
        }

        /**
         * Returns true on every path, so the preference keeps the new value even when the flow
         * later turns the switch off. Turning off only refreshes the run entry's enabled state and
         * the summary. Turning on has three cases. With a -3 cocoro status, it asks for account
         * permissions under 200. With no link token, it starts the login screen for code 3. With a
         * token, it runs the GETPERM step and then asks for a Google account if none is stored.
         */
        inner class CocoroBackupChangeListener public constructor() : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // Values that are not Boolean are accepted without any other action.
                if (newValue !is Boolean) {
                    return true
                }
                val newVal: Boolean = newValue
                DebugLog.debugLog("SettingDataActivity2", "OnCocoroBackupSetting:$newVal")
                val accessCocoroID = CocoroPrefs.hasLinkToken(activity)
                // The run entry's enabled state is computed again on every toggle, because a login
                // may have stored or removed the token.
                cocoroIDBackupPreference.setEnabled(accessCocoroID)

                updateCocoroIdSummary()

                if (!newVal) {
                    return true
                }
                // A -3 status goes to the permission path. It shows the rationale dialog on the
                // first request or when shouldShowRationale is true, and otherwise the not-granted
                // dialog. A grant for 200 clears backupInfo and calls this handler again.
                if (backupInfo != null && backupInfo!!.cocoro.toInt() == -3) {
                    if (PermissionUtils.shouldShowRationale(requireActivity(), BackupStateManager.accountPermissions) || firstPermissionRequest) {
                        firstPermissionRequest = false
                        val permissions = PermissionUtils.getMissingPermissions(requireContext(), BackupStateManager.accountPermissions)
                        showPermissionRequestDialog(200, permissions)
                    } else {
                        showPermissionNotGrantedDialog(200)
                    }
                    return true
                }
                val tmplogin = CocoroPrefs.getLinkToken(activity)
                if (tmplogin == null) {
                    DebugLog.debugLog("SettingDataActivity2", "do login at cocoro")
                    val intent = Intent(activity, CocoroIDLoginActivity::class.java)
                    intent.putExtra("from", CocoroIDLoginActivity.LoginEntryPoint.BACKUPSETTING.ordinal)
                    // The login result comes back as code 3. There, a cancel turns the switch off,
                    // and a success continues with the permission and account checks.
                    startActivityForResult(intent, 3)
                } else {
                    // The helper thread is joined at once, so this handler waits for it to finish
                    // before reading result. A negative result shows cocoro_permission_failed and
                    // turns the switch off.
                    val workThread = LoginHelperThread(activity, LoginHelper.Step.GETPERM, 1)
                    workThread.start()
                    workThread.join()
                    if (workThread.result < 0) {
                        requireActivity().runOnUiThread { showCocoroIdSettingToast(this@SettingDataFragment) }
                        cocoroIDBackupSettingPreference.setChecked(false)
                        cocoroIDBackupSettingPreference.setSwitchChecked(false)
                    } else {
                        val accountName = SettingBackupData.getDefaultGoogleAccountName(requireContext())
                        if (TextUtils.isEmpty(accountName)) {
                            // Shows the same account-choice dialog as the code 3 branch of
                            // onActivityResult. Accepting opens the picker for code 6, and
                            // declining turns the switch off.
                            val newInstance = ChoiceDialogFragment.newInstance(1, object : ChoiceDialogFragment.AccountDialogListener {
                                override fun onAccept() {
                                    val nowAccount = selectedGoogleAccount?.let { Account(it, "com.google") }
                                    val intent = AccountPicker.newChooseAccountIntent(AccountPicker.AccountChooserOptions.Builder()
                                            .setAllowableAccountsTypes(listOf("com.google"))
                                            .setSelectedAccount(nowAccount)
                                            .setAlwaysShowAccountPicker(true)
                                            .build())
                                    startActivityForResult(intent, 6)
                                }
                                override fun cancel() {
                                    cocoroIDBackupSettingPreference.setChecked(false)
                                    cocoroIDBackupSettingPreference.setSwitchChecked(false)
                                }
                            })
                            newInstance.setCancelable(false)
                            newInstance.show(parentFragmentManager, "accountRequestDialog")
                        }
                    }
                    // The summary is refreshed again after the token path, because that path may
                    // have turned the switch off.
                    updateCocoroIdSummary()

                }
                return true
            }

            private fun showCocoroIdSettingToast(fragment: SettingDataFragment) {
                Toast.makeText(fragment.activity, fragment.getString(R.string.cocoro_permission_failed), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * With a -3 cocoro status, asks for account permissions under code 250, and a grant for
         * 250 clears backupInfo and calls this click again. Otherwise it opens
         * SettingBackupCocoroID. It returns true in both cases.
         */
        private inner class CocoroBackupClickListener public constructor() : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                if (backupInfo != null && backupInfo!!.cocoro.toInt() == -3) {
                    if (PermissionUtils.shouldShowRationale(requireActivity(), BackupStateManager.accountPermissions) || firstPermissionRequest) {
                        firstPermissionRequest = false
                        val permissions = PermissionUtils.getMissingPermissions(requireContext(), BackupStateManager.accountPermissions)
                        showPermissionRequestDialog(250, permissions)
                    } else {
                        showPermissionNotGrantedDialog(250)
                    }
                    return true
                }
                DebugLog.debugLog("SettingDataActivity2", "OnCocoroBackup")
                val intent = Intent(activity, SettingBackupCocoroID::class.java)
                requireContext().startActivity(intent)
                return true
            }
        }

        /**
         * Does nothing while a fragment tagged permissionRequestDialog exists, so repeated taps do
         * not stack dialogs. The request code is the same code that the grant branches in
         * onRequestPermissionsResult check.
         */
        private fun showPermissionRequestDialog(requestCode: Int, permissions: Array<String>) {
            if (parentFragmentManager.findFragmentByTag("permissionRequestDialog") != null) {
                return  // もう出ている場合は何もしない
            }
            val message = PermissionRationaleFragment.buildPermissionMessage(requireContext(), permissions)
            val fragment = PermissionRationaleFragment.newInstance(message, permissions, requestCode)
            fragment.setCancelable(false)
            fragment.show(parentFragmentManager, "permissionRequestDialog")
        }

        /**
         * The message depends on the code: 3 gives auth_failed_sd, 250 gives auth_failed_google,
         * and every other code gives permission_not_granted. For example, 200, 275 and 281 all
         * show permission_not_granted. Like the request dialog, it is not shown twice while one
         * with the same tag exists.
         */
        private fun showPermissionNotGrantedDialog(requestCode: Int) {
            if (parentFragmentManager.findFragmentByTag("permissionNotGrantedDialog") != null) {
                return  // もう出ている場合は何もしない
            }
            val message = when (requestCode) {
                3 -> requireContext().getString(R.string.auth_failed_sd)
                250 -> requireContext().getString(R.string.auth_failed_google)
                else -> requireContext().getString(R.string.permission_not_granted)
            }
            val fragment = AppSettingsFragment.newInstance(message, requestCode)
            fragment.setCancelable(false)
            fragment.show(parentFragmentManager, "permissionNotGrantedDialog")
        }

        companion object {
            /**
             * These companion functions take the fragment as a parameter and read its private
             * fields, which Kotlin allows because the companion is declared inside the class.
             */
            private fun disableCocoroIdBackup(fragment: SettingDataFragment) {
                fragment.cocoroIDBackupSettingPreference.setChecked(false)
                fragment.cocoroIDBackupSettingPreference.setSwitchChecked(false)
            }

            /**
             * Each enable value is ANDed with isBackupEnabled(), so
             * status updates never re-enable entries that onCreatePreferences turned off. If no
             * backup account is stored, the cocoro switch is forced off.
             */
            private fun updatePreferenceStates(
                    fragment: SettingDataFragment,
                    cocoroResult: String?,
                    cocoroEnable: Boolean,
                    driveEnable: Boolean,
                    driveResult: String?,
                    sdResult: String?,
                    sdEnable: Boolean
            ) {
                val emptyAccount = TextUtils.isEmpty(SettingBackupData.getDefaultGoogleAccountName(fragment.requireContext()))
                if (emptyAccount) {
                    fragment.cocoroIDBackupSettingPreference.setChecked(false)
                    fragment.cocoroIDBackupSettingPreference.setSwitchChecked(false)
                }
                // A null summary from onBackupStatus clears the text of the entry.
                fragment.cocoroIDBackupPreference.setSummary(cocoroResult)
                fragment.cocoroIDBackupPreference.setEnabled(fragment.mBackupStateManager.isBackupEnabled() && cocoroEnable)
                fragment.googleDriveAutoBackupPreference.setEnabled(fragment.mBackupStateManager.isBackupEnabled() && driveEnable)
                fragment.googleDriveBackupPreference.setSummary(driveResult)
                fragment.googleDriveBackupPreference.setActionsEnabled(fragment.mBackupStateManager.isBackupEnabled() && driveEnable)
                fragment.sdBackupPreference.setSummary(sdResult)
                fragment.sdBackupPreference.setEnabled(fragment.mBackupStateManager.isBackupEnabled() && sdEnable)
            }

            /**
             * Only the switch widget is turned off; the checked state is left as it was.
             */
            private fun showCocoroIdLoginToast(fragment: SettingDataFragment) {
                Toast.makeText(fragment.activity, fragment.getString(R.string.cocoro_backup_disabled), Toast.LENGTH_LONG).show()
                fragment.cocoroIDBackupSettingPreference.setSwitchChecked(false)
            }

            /**
             * Runs on the worker thread started by runGoogleAutoBackup. A null account dismisses
             * the dialog and returns at once. The worker is scheduled before pairing, and the
             * status re-query and switch-on happen only when createPairGuid returns 1. Otherwise
             * the dialog is just dismissed.
             */
            private fun performGoogleAutoBackup(fragment: SettingDataFragment, progressDialog: ProgressDialogFragment) {
                val context = fragment.requireContext()
                val googleDriveManager = GoogleDriveManager(context)
                val account = fragment.selectedGoogleAccount
                if (account == null) {
                    fragment.requireActivity().runOnUiThread { progressDialog.dismiss() }
                    return
                }

                GoogleDriveBackupWorker.scheduleBackup(fragment.requireContext())

                val result = googleDriveManager.createPairGuid(account)
                if (result == 1) {
                    // The status listener is a new object, so the auto-backup switch is turned on
                    // only after the new status has gone through fragment.onBackupStatus.
                    fragment.mBackupStateManager.queryBackupStatusAsync(true, true, true, false,
                            true, object : BackupStateManager.BackupStatusListener {
                        override fun onBackupStatus(allInfo: BackupStateManager.BackupStatus) {
                            fragment.onBackupStatus(allInfo)
                            fragment.requireActivity().runOnUiThread { enableGoogleDriveAutoBackupPreference(fragment) }
                            progressDialog.dismiss()
                        }
                    })
                } else {
                    fragment.requireActivity().runOnUiThread { progressDialog.dismiss() }
                }
            }

            /**
             * Sets both the checked state and the switch widget, the same way onResume restores
             * them.
             */
            private fun enableGoogleDriveAutoBackupPreference(fragment: SettingDataFragment) {
                fragment.googleDriveAutoBackupPreference.setChecked(true)
                fragment.googleDriveAutoBackupPreference.setSwitchChecked(true)
            }

            /**
             * A null or blank account shows setting_unspecified. For example, an account name of
             * only spaces shows setting_unspecified because isBlank is used.
             */
            private fun updateGoogleDriveAutoBackupSummary(fragment: SettingDataFragment) {
                val account = fragment.selectedGoogleAccount
                val summary = if (account != null && !account.isBlank()) {
                    account
                } else {
                    fragment.getString(R.string.setting_unspecified)
                }
                fragment.googleDriveAutoBackupPreference.setSummary(summary)
            }
        }

        /**
         * Does nothing until a status has arrived. With drive = -3 and all permissions held, it
         * checks certification with 4 on a new thread, and the code 4 branch opens the Drive
         * screen on RESULT_OK. With permissions missing, it asks under 275. Any other drive value
         * opens SettingBackupGoogleDrive directly with the current account.
         */
        private inner class GoogleDriveBackupClickListener public constructor() : View.OnClickListener {
            override fun onClick(view: View?) {
                val info = backupInfo
                if (info != null) {
                    if (info.drive.toInt() == -3) {
                        // get the permission
                        val context = requireContext()
                        if (PermissionUtils.hasAllPermissions(context, BackupStateManager.accountPermissions)) {
                            // ok
                            val th = Thread {
                                mBackupStateManager.checkCertification(4)
                            }
                            th.start()
                        } else {
                            //まず、はじめて権限申請のあとか、2回目以降で最初からDenyをチェックした後かを判別し処理する
                            if (PermissionUtils.shouldShowRationale(requireActivity(), BackupStateManager.accountPermissions) || firstPermissionRequest) {
                                firstPermissionRequest = false
                                val permissions = PermissionUtils.getMissingPermissions(requireContext(), BackupStateManager.accountPermissions)
                                showPermissionRequestDialog(275, permissions)
                            } else {
                                showPermissionNotGrantedDialog(275)
                            }
                        }
                    } else {
                        val intent = Intent(activity, SettingBackupGoogleDrive::class.java)
                        intent.putExtra("default_google_account", selectedGoogleAccount)
                        requireContext().startActivity(intent)
                    }
                }

            }
        }

        /**
         * Always shows the account picker, with the current account preselected when one is set.
         * The pick comes back as code 1 and becomes the default account.
         */
        private inner class GoogleDriveAccountClickListener :
            View.OnClickListener {
            override fun onClick(view: View?) {
                val nowAccount = selectedGoogleAccount?.let { Account(it, "com.google") }
                val intent = AccountPicker.newChooseAccountIntent(AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(listOf("com.google"))
                        .setSelectedAccount(nowAccount)
                        .setAlwaysShowAccountPicker(true)
                        .build())
                startActivityForResult(intent, 1)
            }
        }

        /**
         * Returns true on every path, and the code then sets the switch itself. Turning off
         * cancels Drive backup work. Turning on does nothing until a status has arrived. With
         * drive = -3, it starts certification or a permission request and turns the switch off
         * meanwhile. Any other value runs the pairing check on a new thread.
         */
        private inner class AutoBackupChangeListener public constructor() : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(
                    preference: Preference?,
                    newValue: Any?
            ): Boolean {
                if (newValue !is Boolean) {
                    return true
                }
                if (newValue) {
                    val info = backupInfo
                    if (info != null) {
                        val fragment = this@SettingDataFragment
                        if (info.drive.toInt() == -3) {
                            // get the permission
                            val permissions = BackupStateManager.accountPermissions
                            if (PermissionUtils.hasAllPermissions(fragment.requireContext(), permissions)) {
                                // ok
                                val th = Thread { fragment.mBackupStateManager.checkCertification(5) }
                                th.start()
                            } else {
                                //まず、はじめて権限申請のあとか、2回目以降で最初からDenyをチェックした後かを判別し処理する
                                if (PermissionUtils.shouldShowRationale(fragment.requireActivity(), permissions) || fragment.firstPermissionRequest) {
                                    fragment.firstPermissionRequest = false
                                    val permissions2 = PermissionUtils.getMissingPermissions(fragment.requireContext(), permissions)
                                    fragment.showPermissionRequestDialog(281, permissions2)
                                } else {
                                    // show explain ,then refresh the preference
                                    fragment.showPermissionNotGrantedDialog(281)
                                }
                            }
                            // The switch is turned off at once. It comes back on only through
                            // runGoogleAutoBackup after certification or the 281 permission grant
                            // succeeds.
                            fragment.googleDriveAutoBackupPreference.setChecked(false)
                            fragment.googleDriveAutoBackupPreference.setSwitchChecked(false)
                        } else {
                            // Result codes: 0 means no account or failure; 1 means a new
                            // pairing GUID was created; 2 means the Drive GUID is already paired;
                            // 3 means a GUID file belongs to another pairing; 4 means the GUID is
                            // set but there is no file name. The switch stays on only for 1 and 2.
                            val workThread = Thread {
                                val result = fetchGoogleAutoBackupInfo(fragment, info)
                                // The result is handled on the UI thread once the lookup is done.
                                fragment.activity?.runOnUiThread {
                                    // The fragment may be detached by the time the lookup ends.
                                    // The isAdded check keeps its context and preferences from
                                    // being used then.
                                    if (!fragment.isAdded) {
                                        return@runOnUiThread
                                    }
                                    DebugLog.debugLog("SettingDataActivity2", "result = $result")
                                    // A result of 0 shows a failure toast. Results 3 and 4 turn
                                    // the switch off but show the conflict dialog instead of the
                                    // toast.
                                    if (result == 0) {
                                        Toast.makeText(fragment.context, "取得に失敗しました", Toast.LENGTH_LONG).show()
                                    }
                                    if (result != 2 && result != 1) {
                                        fragment.googleDriveAutoBackupPreference.setChecked(false)
                                        fragment.googleDriveAutoBackupPreference.setSwitchChecked(false)
                                    }
                                    // Results 3 and 4 open the conflict dialog with code 100.
                                    // Accepting it reaches onBackupPositive through the activity
                                    // and starts pairing again.
                                    if (result == 3 || result == 4) {
                                        val message = fragment.getString(R.string.googledrive_backup_conflict)
                                        val dialog = BackupAccountDialogFragment.newInstance(message, 100)

                                        dialog.show(fragment.requireFragmentManager(), "googleAutoBackupDialog")
                                    }
                                }
                            }
                            workThread.start()
                        }
                    }
                } else {
                    GoogleDriveBackupWorker.cancelBackup(requireContext())
                }
                return true
            }

            /**
             * Decides the result from the account, info.guid and the guid_file_name extra, checked
             * in that order. A null account gives 0. If no file name is set and guid < 0, it tries
             * createPairGuid and gives 1 only when that returns 1. If a file name is set, it gives
             * 2 when the stripped GUID is paired, and schedules the worker, or 3 when it is not.
             * If no file name is set and guid > 0, it gives 4 and schedules the worker. If guid is
             * 0 and no file name is set, it gives 0.
             */
            private fun fetchGoogleAutoBackupInfo(fragment: SettingDataFragment, info: BackupStateManager.BackupStatus): Int {
                var result = 0
                val context = fragment.requireContext()
                val googleDriveManager = GoogleDriveManager(context)
                val account = fragment.selectedGoogleAccount
                val bundle = info.extra
                val openGuidFileName = bundle.getString("guid_file_name")
                DebugLog.debugLog("SettingDataActivity2", "fileName = $openGuidFileName")
                if (account == null) {
                    // no google account, unspecified
                } else if (info.guid < 0L && null == openGuidFileName) {
                    // have no guid
                    if (googleDriveManager.createPairGuid(account) == 1) {
                        result = 1
                    }
                } else if (null != openGuidFileName) {
                    // The GUID is taken from the file name with stripGuidSuffix before the pairing
                    // check, so only the stripped value is compared.
                    val guid = GoogleDriveManager.stripGuidSuffix(openGuidFileName)
                    DebugLog.debugLog("SettingDataActivity2", "guid = $guid")
                    if (googleDriveManager.isPairedGuid(guid)) {
                        GoogleDriveBackupWorker.scheduleBackup(fragment.requireContext())
                        result = 2
                    } else {
                        // Non-congruent backup account
                        result = 3
                    }
                } else if (info.guid > 0L) {
                    // Non-congruent backup account, but normal backup
                    result = 4
                    GoogleDriveBackupWorker.scheduleBackup(fragment.requireContext())
                }
                return result
            }
        }
    }
}
