package jp.co.welrirel.android.emopar.brain.character;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.character.CharacterFormatException;
import app.character.CharacterLoadException;
import app.character.ExternalBasedCharacter;
import app.character.ExternalCharacterLoader;
import app.character.ScenarioConfig;
import app.download4.FileDownloadManager;
import app.notification.NotificationHelper;
import app.util.DebugLog;

import java.util.List;

/**
 * This class manages the loading and unloading of external character packages.
 * <p>
 * It combines:
 * <ul>
 *   <li>Character management functionality (file resolving, version checking)</li>
 *   <li>Package management functionality (broadcast receivers, permission validation)</li>
 *   <li>Notification handling for external character updates</li>
 * </ul>
 * </p>
 */
public class ExternalCharacterManager {
    
    private static final String TAG = "ExternalCharacterManager";
    private static final String STR_DEL_NOTIFICATION = "delete_notification";
    
    private static String pendingCharacterName = null;
    private static String pendingCharacterId = null;
    private static String pendingPackage = null;
    private static final Object PENDING_LOCK = new Object();
    private Context context;

    /**
     * Receives package operation incorporation broadcasts.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        /**
         * Receives the package operation incorporation broadcast and starts
         * the necessary processing according to the operation.
         *
         * @param context
         * @param intent receive intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String packageName = getPackageNameFromIntent(intent);
            if (packageName == null) {
                return;
            }

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Package addition
                if (hasCharacterPermission(packageName)) {
                    dispatchCharacterAction(packageName, CharacterOperation.Add,
                            true);
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // Package deletion
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // If the replaced character (currently set character?)
                    // is waiting and deleted, register it.
                    rememberPendingPackage(packageName);
                }
                // Delete package (character)
                dispatchCharacterAction(packageName, CharacterOperation.Delete,
                        true);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
                // Package change (system setting for enable/disable value)
                if (isPackageEnabled(packageName)) {
                    // If package has enabled this section is entered.
                    if (hasCharacterPermission(packageName)) {
                        // In the case of character packages,
                        // register as a character.
                        dispatchCharacterAction(packageName,
                                CharacterOperation.Add, true);
                        // If there is a character on standby,
                        // it will be recalled by the character registration. (addCharacter)
                    }
                } else {
                    // Disabling is treated the same as deletion.
                    if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        // If the replaced character (currently set character?)
                        // is standby, register it.
                        rememberPendingPackage(packageName);
                    }
                    // Delete package (character)
                    dispatchCharacterAction(packageName,
                            CharacterOperation.Delete, true);
                }
            }
        }
    };

    /**
     * A receiver for handling notification delete requests.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STR_DEL_NOTIFICATION)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("preference_external_chara_notification", false);
                editor.apply();
            }
        }
    };
    /**
     * Collection of behaviors for character packages.
     */
    private enum CharacterOperation {
        /** Character package addition */
        Add,
        /** Delete character package */
        Delete,
        /** Character package updated */
        Update
    };

    /**
     * Initializes a new instance of the ExternalCharacterManager class
     * that the specified context.
     *
     * @param context The context to associate with.
     */
    public ExternalCharacterManager(Context context) {
        this.context = context;
    }

    /**
     * Shows or clears the progress notification for the current character.
     * @param context
     * @return true if the notification is shown; Otherwise, false.
     */
    public static boolean refreshCharacterState(Context context) {
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        ScenarioConfig config = store.getCurrentCharacter();
        if (config == null) {
            //Something has not been set up yet.
            return false;
        }
        if (checkCharacterPermission(context, config.getSecondaryName())
            && (config.getTimeout() < 99000)) {
            NotificationHelper.showProgressNotification(context, true,
                            config.getSecondaryName(), config.getPair().getFirst());
            return true;
        } else {
            NotificationHelper.showProgressNotification(context, false, null, null);
        }
        return false;
    }

    /**
     * Add the specified package character.
     * The caller of this method must be in execution from a thread other than the
     * UI thread, because reading and save processing is performed internally.
     *
     * @param packageName
     */
    private synchronized void addExternalCharacter(String packageName) {
        DebugLog.debugLog(TAG, "addExternalCharacter: packageName=" + packageName);
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        if (store.isRegistered(packageName)) {
            return;
        }
        // Queries if character package provides character providers.
        String authority = ExternalCharacterLoader.findProviderAuthority(context,
                packageName);
        if (authority == null) {
            return;
        }
        // Check the latest provider character version
        String version = ExternalCharacterLoader
                .queryCharVersion(context, authority);
        String engName = ExternalCharacterLoader
                .queryCharNameEng(context, authority);
        if (version == null || engName == null) {
            return;
        }
        int new_version = Integer.parseInt(version);
        int reg_version = FileDownloadManager.getInstance(context).getVersion("assets-" + engName);
        DebugLog.debugLog(TAG, packageName
                + " version=" + new_version + ", Registered version=" + reg_version);
        // Load external characters
        ExternalBasedCharacter character = ExternalCharacterLoader.loadExternalCharacter(
                context, authority, new_version != reg_version);
        if (character == null) {
            return;
        }
        // Get the setting information of the loaded character
        ScenarioConfig config = ((AssetCharacter) character).createCharacter();
        if (config == null) {
            return;
        }
        character.setPrefix(packageName);
        if (store.hasCharacter(config.getName())) {
            // Existing character
            ExternalCharacterLoader.deleteCacheDir(context, config.getName());
            return;
        } else {  //add character
            config = ((AssetCharacter) character).createCharacter();
            try {
                store.registerCharacter(config);
            } catch (CharacterFormatException e) {
                DebugLog.logError(TAG, e.toString());
                ExternalCharacterLoader.deleteCacheDir(context, config.getName());
                return;
            }
            restorePendingCharacter(packageName);
            // If currently selected and save some character,
            // it will be reset as currently selected character.
            clearSavedCharacter(packageName);
            if (character.isPreloadEnabled()) {
                // Load external character; only when preload is enabled.
                while (((AssetCharacter) character).hasNextScenario()) {
                    try {
                        store.addScenario(config.getName(),
                                ((AssetCharacter) character).nextScenario());
                    } catch (CharacterLoadException e) {
                        DebugLog.logErrorWithStack(TAG, "addScenario UnSuccessed", e);
                    }
                }
            }
            if (engName.equals(store.getCurrentPackage())) {
                store.commit();
            }
        }
        FileDownloadManager.getInstance(context).setVersion("assets-" + engName,
                new_version);
        ExternalCharacterLoader.deleteCacheDir(context, config.getName());
        // Notifying character update of CharaRepository
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            new Intent("jp.co.welrirel.android.emopar.brain.character.ACTION_CHARA_UPDATE"));

    }

    /**
     * Clears variables.
     */
    private void clearPendingFields() {
        pendingCharacterName = null;
        pendingCharacterId = null;
        pendingPackage = null;
    }

    /**
     * Delete the specified package character.
     * {@link #addExternalCharacter(String)}
     *
     * @param packageName
     */
    private synchronized void deleteExternalCharacter(String packageName) {
        DebugLog.debugLog(TAG, "deleteExternalCharacter: packageName=" + packageName);
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        if (!store.isRegistered(packageName)) {
            return;
        }
        String charId = store.getCharacterIdByPackage(packageName);
        if (charId == null) {
            return;
        }
        try {
            store.unregisterCharacter(charId);
        } catch (CharacterFormatException e) {
            DebugLog.logError(TAG, e.toString());
        }
        // Notifying character update of CharaRepository
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            new Intent("jp.co.welrirel.android.emopar.brain.character.ACTION_CHARA_UPDATE"));
    }

    //Extract the package from the intent
    private String getPackageNameFromIntent(Intent intent) {
        String packageName = null;
        final String strData = intent.getDataString();
        if (!TextUtils.isEmpty(strData)) {
            packageName = strData.substring(strData.indexOf(":") + 1,
                    strData.length());
        }
        return packageName;
    }

    /**
     * The identifier of the character under standby is obtained and preserved.
     * @param packageName
     */
    private void rememberPendingPackage(String packageName) {
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        String charId = store.getCharacterIdByPackage(packageName);
        ScenarioConfig current = store.getCurrentCharacter();
        if (charId != null && current != null
                && packageName.equals(current.getSecondaryName())) {
            synchronized (PENDING_LOCK) {
                pendingCharacterName = store.getCharacterInfo(charId).getPair().getFirst();
                pendingCharacterId = store.getCurrentPackage();
                pendingPackage = packageName;
            }
        }
    }

    /**
     * Get notification status from preferences to create a notification.
     * @param context
     * @return
     */
    public static boolean syncNotificationState(Context context) {
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(context);
        String savedPackageName = defPref.getString("preference_external_chara_package", null);
        String savedCharacterName = defPref.getString("preference_external_chara_name", null);
        boolean state = defPref.getBoolean("preference_external_chara_notification", false);
        if ((savedPackageName != null) && !store.isRegistered(savedPackageName)) {
            // The currently set player character is a character from external sources.
            // Also creates a notification for that character. The preference is set
            // to false by the deletion event so the notification will no longer be
            // displayed via the deletion event.
            if (state) {
                NotificationHelper.showUpdateNotification(context, true,
                        savedPackageName, savedCharacterName);
                return false;
            }
        }

        //Delete notification if any notification remains.
        NotificationHelper.showUpdateNotification(context, false, null, null);
        return true;
    }

    /**
     * Returns whether or not the package is a character package that gives permissions.
     *
     * @param packageName
     * @return true if the package is character package; Otherwise, false.
     */
    private boolean hasCharacterPermission(String packageName) {
        return checkCharacterPermission(context, packageName);
    }

    /**
     * Returns whether or not the package is a character package that gives permissions.
     *
     * @param context
     * @param packageName
     * @return true if the package is character package; Otherwise, false.
     */
    private static boolean checkCharacterPermission(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        if (context.getPackageManager().checkPermission("jp.co.welrirel.android.emopar.permission.ADD_CHARACTER", packageName)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;

    }

    //Get the status for the disable status
    private boolean isPackageEnabled(String packageName) {
        if (packageName == null) {
            return false;
        }

        try {
            int enabled = context.getPackageManager().getApplicationEnabledSetting(packageName);
            if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            //Package was not found. If this happens, it is determined to be disabled.
        }
        return false;
    }

    //Restore the saved character selection and clear its saved preferences
    private void clearSavedCharacter(String targetPackage) {
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(context);
        String savedPackageName = defPref.getString("preference_external_chara_package", null);

        if (targetPackage.equals(savedPackageName)) {
            CharacterStore store = CharacterRepositoryProvider.getInstance(context);
            String currentId = defPref.getString("preference_external_chara_id", null);
            String currentName = defPref.getString("preference_external_chara_name", null);
            boolean state = defPref.getBoolean("preference_external_chara_notification", false);

            try {
                store.setCurrentCharacter(currentId, currentName);
                if (state) {
                    store.enableNotification(currentId);
                }
            } catch (CharacterFormatException e) {
                e.printStackTrace();
            }
            final SharedPreferences.Editor editor = defPref.edit();
            editor.remove("preference_external_chara_notification");
            editor.remove("preference_external_chara_id");
            editor.remove("preference_external_chara_name");
            editor.remove("preference_external_chara_package");
            editor.apply();
            NotificationHelper.showUpdateNotification(context, false, null, null);
        }
    }

    //Load pending characters
    private void restorePendingCharacter(String targetPackage) {
        synchronized (PENDING_LOCK) {
            final String packageName = pendingPackage;

            if (packageName == null) {
                return;
            }
            if (packageName.equals(targetPackage)) {
                CharacterStore store = CharacterRepositoryProvider.getInstance(context);
                String charId = store.getCharacterIdByPackage(packageName);
                try {
                    store.setCurrentCharacter(charId, pendingCharacterName);
                    store.enableNotification(pendingCharacterId);
                } catch (CharacterFormatException e) {
                    e.printStackTrace();
                }
                clearPendingFields();
            }
        }
    }

    //Executes the appropriate method according to the operation.
    private void dispatchCharacterAction(final String packageName,
                                         final CharacterOperation action,
                                         final boolean async) {
        if (async) {
            new Thread() {
                public void run() {
                    switch (action) {
                        case Delete:
                            deleteExternalCharacter(packageName);
                            break;
                        case Add:
                            addExternalCharacter(packageName);
                            break;
                        case Update:
                            updateExternalCharacter(packageName);
                            break;
                    }
                    //Checks external character status and displays appropriate notifications
                    refreshCharacterState(context);
                }
            }.start();
        } else {
            switch (action) {
                case Delete:
                    deleteExternalCharacter(packageName);
                    break;
                case Add:
                    addExternalCharacter(packageName);
                    break;
                case Update:
                    updateExternalCharacter(packageName);
                    break;
            }
        }
    }

    /**
     * If the version information registered in the registration characters is
     * different from that in the character provider, it overwrites the character.
     *
     * @param packageName
     */
    private void updateExternalCharacter(String packageName) {
        DebugLog.debugLog(TAG, "updateExternalCharacter: packageName=" + packageName);
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        // Queries if character package provides character providers.
        String authority = ExternalCharacterLoader.findProviderAuthority(context, packageName);
        if (authority == null) {
            return;
        }
        // checks the latest provider character version.
        String version = ExternalCharacterLoader.queryCharVersion(context, authority);
        if (version == null) {
            return;
        }
        String tert = store.getCharacterInfo(store.getCharacterIdByPackage(packageName)).getTertiaryName();

        if (!version.equals(tert)) {
            rememberPendingPackage(packageName);
            deleteExternalCharacter(packageName);
            addExternalCharacter(packageName);

        }
        return;
    }

    /**
     * Check the current status of 3rd party character and SharePref settings and
     * determine to take action.
     */
    protected void checkExternalPackages(boolean isOld) {
        DebugLog.debugLog(TAG, "checkExternalPackage");
        CharacterStore store = CharacterRepositoryProvider.getInstance(context);
        List<ApplicationInfo> appList =
                context.getPackageManager().getInstalledApplications(0);
        for (int i = 0; i < appList.size(); i++) {
            String newPackageName = appList.get(i).packageName;
            if (hasCharacterPermission(newPackageName)) {
                if (isPackageEnabled(newPackageName) && !store.isRegistered(newPackageName)) {
                    dispatchCharacterAction(newPackageName, CharacterOperation.Add, isOld);
                }
            }
        }
        //List of current characters
        List<String> targetList = store.getPackageList();
        for (String regPackage : targetList) {
            if (regPackage != null) {
                try {
                    if (context.getPackageManager().getPackageInfo(regPackage, PackageManager.GET_META_DATA) != null) {
                        if (isPackageEnabled(regPackage)) {
                            dispatchCharacterAction(regPackage, CharacterOperation.Update, isOld);
                        } else {
                            dispatchCharacterAction(regPackage, CharacterOperation.Delete, isOld);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    dispatchCharacterAction(regPackage, CharacterOperation.Delete, isOld);
                }
            }
        }
        //Check the state of the character and create/delete notifications as necessary.
        refreshCharacterState(context);
    }

    /**
     * Registers the package and notification receivers and syncs the notification state.
     *
     */
    public void registerReceivers() {
        // Registering a package delivery incorporation receiver.
        final IntentFilter packageIntentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageIntentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageIntentFilter,
                Context.RECEIVER_EXPORTED);

        // Register the notification deletion receiver.
        final IntentFilter notificationIntentFilter =
                new IntentFilter(STR_DEL_NOTIFICATION);
        context.registerReceiver(notificationReceiver, notificationIntentFilter,
                Context.RECEIVER_EXPORTED);
        syncNotificationState(context);
    }

    /**
     * Unregisters the package and notification receivers.
     */
    public void unregisterReceivers() {
        // Unregister character package receiver.
        try {
            context.unregisterReceiver(packageReceiver);
            context.unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Receiver not registered")) {
                // We do nothing if the receiver has already been unregistered.
            } else {
                throw e;
            }
        }
    }

}
