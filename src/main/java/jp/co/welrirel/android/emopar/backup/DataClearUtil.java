/*
 * Wipes the app's stored user data (content-provider tables, several history stores and the shared
 * preference files), optionally keeping account information. clearAllDataWithUnlink binds
 * EmoparService through an EmoparConnection, turns the feature off and waits for the service to
 * report state 3, then releases the binding. It optionally runs the delete-data and unlink login
 * steps on helper threads and connects ValvoRioManager when installed before calling clearAppData.
 * clearAppData empties the provider tables and other stores, then hands off to
 * clearSharedPreferences, which clears and deletes each preference file and writes back a few
 * saved values. Every step blocks the calling thread with sleeps, polling or thread joins.
 */
package jp.co.welrirel.android.emopar.backup;

import app.facility.VisitDatabase;

import app.db.DayTypeResultUris;
import app.db.ErrorHistoryRepository;
import app.db.PhotoHistoryUris;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import app.settings.PreferenceStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import logging.ActionLogger;
import app.history.ActivityHistoryDao;
import allelia.history.AlleLiaHistoryDao;
import app.tv.EpgContract;
import app.facedetect.FaceHistoryDao;
import app.download4.HeadlineDatabaseHelper;
import app.homewidget.HomeWidgetHistoryDao;
import app.util.DebugLog;
import fentafen.FentaFenDao;
import app.history2.SpeakCountHistoryDao;
import voice.history.VoiceHistoryDao;

import jp.co.welrirel.android.cdl.content.common.ShcdlEpsProvider;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistory;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelperThread;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.service.EmoparService.ServiceBinder;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.environment.db.contact.Anniversary;
import jp.co.welrirel.android.environment.db.contact.Appliance;
import jp.co.welrirel.android.environment.db.contact.CareList;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.contact.CocoroMembers;
import jp.co.welrirel.android.environment.db.contact.DiskUsage;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import jp.co.welrirel.android.environment.db.contact.EventInfo2;
import jp.co.welrirel.android.environment.db.contact.Finance;
import jp.co.welrirel.android.environment.db.contact.Fortune;
import jp.co.welrirel.android.environment.db.contact.GetOnOffHistory;
import jp.co.welrirel.android.environment.db.contact.Gourmet;
import jp.co.welrirel.android.environment.db.contact.Homes;
import jp.co.welrirel.android.environment.db.contact.LocalNews;
import jp.co.welrirel.android.environment.db.contact.LocationAppendix;
import jp.co.welrirel.android.environment.db.contact.LocationPoints;
import jp.co.welrirel.android.environment.db.contact.Locations;
import jp.co.welrirel.android.environment.db.contact.MonthlyClimb;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.contact.MyElement;
import jp.co.welrirel.android.environment.db.contact.NetworkUsage;
import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import jp.co.welrirel.android.environment.db.contact.PedometerHistory;
import jp.co.welrirel.android.environment.db.contact.PrefVisit;
import jp.co.welrirel.android.environment.db.contact.ScrapingContentsBlacklist;
import jp.co.welrirel.android.environment.db.contact.SearchTopic;
import jp.co.welrirel.android.environment.db.contact.SharedData;
import jp.co.welrirel.android.environment.db.contact.Spot2;
import jp.co.welrirel.android.environment.db.contact.RenriNo;
import jp.co.welrirel.android.environment.db.contact.Vehicles;
import jp.co.welrirel.android.environment.db.contact.Visits;
import jp.co.welrirel.android.environment.db.contact.Weather;
import jp.co.welrirel.android.environment.db.data.SyviVex;
import jp.co.welrirel.android.environment.db.data.RailRoute;

import brivatec.ValueListener;
import valvorio.ValvoRioManager;

/**
 * Declared abstract and holding only static members, so it is used as a static helper rather than
 * instantiated.
 */
public abstract class DataClearUtil {

    /**
     * Provider URIs emptied by clearAppData, in array order, each with no selection so every row
     * goes. The members table is not listed here because it is deleted separately and only when
     * account information is not kept.
     */
    private static final Uri clearUris[] = {
        // anniversary
        Anniversary.URI,
        // datausage
        DiskUsage.URI,
        // habitics
        EnvInteligenceDBData.HabitSummary.URI,
        EnvInteligenceDBData.HabitHistory.URI,
        EnvInteligenceDBData.DayHabit.URI,
        // home & place
        Homes.URI,
        LocationPoints.URI,
        Locations.CONTENT_URI,
        Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/scenariohistory"),
        Visits.URI,
        Fortune.URI,
        NetworkUsage.URI,
        News.URI_CATEGORY,
        News.URI_NEWS,
        News.URI_KEYWORD,
        News.URI_VIEW_KEYWORD,
        OperatingTime.URI,
        OperatingTime.URI_AUTO_GROWTH,
        PedometerHistory.URI,
        // vehicles
        Vehicles.URI,
        GetOnOffHistory.URI,
        // weather
        Weather.URI_POINT,
        Weather.URI_WEEKLY,
        ShcdlEpsProvider.CONTENT_URI,
        EpgContract.contentUri,
        // finance
        Finance.URI_FINANCE,
        // MostFarDulation
        MostFarVisit.URI_DAILY,
        MostFarVisit.URI_ENTIRE_PERIOD,
        MostFarVisit.URI_PAST3MONTH,
        MostFarVisit.URI_SPEAK_ENTIRE_PERIOD,
        MostFarVisit.URI_SPEAK_PAST3MONTH,
        MostFarVisit.URI_TOTAL_DISTANCE,
        // ChargeLessTime
        ChargeLessTime.URI_HISTORY,
        ChargeLessTime.URI_ENTIRE_PERIOD,
        ChargeLessTime.URI_PAST3MONTH,
        ChargeLessTime.URI_SPEAK_ENTIRE_PERIOD,
        ChargeLessTime.URI_SPEAK_PAST3MONTH,
        SharedData.URI,
        PrefVisit.URI,
        PhotoHistoryUris.PHOTO_HISTORY_URI,
        // myelement
        MyElement.URI_MYELEMENT_BASE,
        MyElement.URI_MYELEMENT_KEYWORD,
        DayTypeResultUris.dayTypeResultUri,
        // carelist
        CareList.URI_CARELIST_SUGGEST,
        CareList.URI_CARELIST_TODO,
        // transfer
        RailRoute.URI_LINE_SECTION,
        RailRoute.URI_ROUTE,
        SyviVex.URI_DELAY,
        //appliance
        Appliance.URI_APPLIANCE_MAIN,
        Appliance.URI_APPLIANCE_DETAIL,
        //RenriNo
        RenriNo.URI_STAY,
        //event
        EventInfo2.URI,
        EventInfo2.URI_UPDATE_STATUS,
        EventInfo2.URI_VISIT,
        EventInfo2.URI_MEMO,
        //blacklist
        ScrapingContentsBlacklist.Companion.getURI_BLACKLIST(),
        //spot
        Spot2.URI_SPOT,
        Spot2.URI_UPDATE_STATUS,
        Spot2.URI_VISIT,
        //gourmet
        Gourmet.URI_GOURMET,
        Gourmet.URI_GOURMET_UPDATE_STATUS,
        Gourmet.URI_GOURMET_FEATURE,
        Gourmet.URI_GOURMET_FEATURE_UPDATE_STATUS,
        Gourmet.URI_GOURMET_LOCAL,
        Gourmet.URI_GOURMET_LOCAL_UPDATE_STATUS,
        //search
        SearchTopic.URI_GOOGLE_TREND,
        SearchTopic.URI_READ_GOOGLE_TREND,
        //local news
        LocalNews.URI_CONTENT,
        LocalNews.URI_UPDATE_STATUS,
        //location_appendix
        LocationAppendix.CONTENT_URI,
        //monthly climb
        MonthlyClimb.CONTENT_URI,
    };

    private static CountDownLatch latch = null;
    private static jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper cocoroidPrefs = null;

    /**
     * The subscription snapshot is taken before any table is deleted and updateSubscriptions runs
     * after the deletes, so this order decides what state each of those calls sees.
     */
    static void clearAppData(Context context, boolean saveAccountInformation) {
        DebugLog.debugLog("DataClearUtil", "START clear");
        EnvFirebaseMessagingService.SubscriptionUpdater updater = EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(context);
        updater.snapshotRescueCodes();
        ContentResolver contentResolver = context.getContentResolver();
        // Only SQLiteException is caught per URI, so one failing table is printed and skipped
        // while the rest are still deleted; any other exception from a delete aborts the whole
        // clear, including the preference step.
        for (Uri uri : clearUris) {
            try {
                contentResolver.delete(uri, null, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        // Member rows survive when account information is kept.
        if (!saveAccountInformation) {
            try {
                contentResolver.delete(CocoroMembers.URI, null, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        updater.updateSubscriptions();

        // These stores are cleared through their own helpers rather than the provider loop, and
        // nothing here catches their exceptions, so a failure in one skips every later step,
        // including clearSharedPreferences.
        CharacterRepositoryProvider.getInstance(context).clear();
        VisitDatabase.clear(context);

        // log
        ActionLogger.clearLog(context);

        // common
        SpeakCountHistoryDao.clearHistory(context);
        ActivityHistoryDao.deleteAll(context);
        FaceHistoryDao.deleteAll(context);
        GadgetBubbleHistory.clear();
        AlleLiaHistoryDao.clearHistory(context);

        // api error history
        ErrorHistoryRepository.clearAll(context);

        // speak history
        FentaFenDao.clearAll(context);

        // home-widget history
        HomeWidgetHistoryDao.clearHistory(context);

        // headline history
        VoiceHistoryDao.INSTANCE.clearAll(context);
        HeadlineDatabaseHelper.getInstance(context).clearHeadlines();

        // SharedPreferencesは基本的に全て削除
        // ただし、jp.co.welrirel.android.valvorio.umayado.ui_preferences は削除対象外
        clearSharedPreferences(context, saveAccountInformation);

        DebugLog.debugLog("DataClearUtil", "FINISH clear");
    }

    /**
     * 公開用のクリアメソッド
     * @param context
     */
    public static boolean clearAllData(Context context, boolean saveAccountInformation) {
        // Passes withUnlink as false, so the remote delete-data and unlink steps never run from
        // this entry point.
        return clearAllDataWithUnlink(context, saveAccountInformation, false);
    }

    /**
     * Returns false without clearing anything when the service does not bind within about 10
     * seconds, or when it was enabled and does not report ready within about 60 seconds after
     * being disabled; otherwise it clears and returns true.
     */
    public static boolean clearAllDataWithUnlink(Context context, boolean saveAccountInformation, boolean withUnlink) {
        DebugLog.debugLog("DataClearUtil", "clearAllData start");
        // Blocks while polling for onServiceConnected; a null result means the binding was already
        // released.
        EmoparConnection connection = bindEmoparService(context);
        DebugLog.debugLog("DataClearUtil", "getBinder");
        if (connection == null) {
            return false;
        }
        PreferenceStore pref = new PreferenceStore(context);
        // When the feature is already off there is nothing to wait for and the readiness check is
        // skipped. Otherwise disabling it is expected to make the service report state 3, which
        // reaches the connection because it registered itself as a listener on connect.
        if (pref.isEmoparEnabled()) {
            pref.setEmoparEnabled(false);
            DebugLog.debugLog("DataClearUtil", "pref committed");
            if (!connection.waitForReady()) {
                // Releases the listener and binding before giving up, so a timed-out call leaves
                // no registration behind and no data is cleared.
                releaseConnection(context, connection);
                return false;
            }
        }
        // The binding ends here, but the same object is handed to ValvoRioManager below as its
        // connection.
        releaseConnection(context, connection);
        DebugLog.debugLog("DataClearUtil", "START clear");

        // 連携解除
        if (!saveAccountInformation) {
            // Unlinking needs all three conditions: account information not kept, withUnlink set
            // and a link token present. The delete-data step runs to completion before the unlink
            // step starts.
            if (withUnlink && CocoroPrefs.getLinkToken(context) != null) {
                Thread helperThread1 = new LoginHelperThread(context, LoginHelper.Step.DELETEDATA, 5);
                helperThread1.start();
                try {
                    // On interrupt the wait ends early and is only logged, so the unlink step can
                    // start while delete-data is still running; the interrupt flag is cleared by
                    // the exception.
                    helperThread1.join();
                } catch (InterruptedException e) {
                    DebugLog.logError("DataClearUtil", "InterruptedException");
                }
                Thread helperThread2 = new LoginHelperThread(context, LoginHelper.Step.UNLINK, 3);
                helperThread2.start();
                try {
                    helperThread2.join();
                } catch (InterruptedException e) {
                    DebugLog.logError("DataClearUtil", "InterruptedException");
                }
            }
        }
        // When installed, the manager is connected and its voice status queried before the data is
        // cleared, then disconnected afterwards with the same connection object.
        ValvoRioManager vpfm = ValvoRioManager.getInstance();
        if (vpfm.isInstalled(context)) {
            vpfm.connect(context, connection);
            vpfm.waitForConnection();
            vpfm.getVoiceStatus();
        }
        clearAppData(context, saveAccountInformation);

        // isInstalled is checked again here rather than remembered, so connect and disconnect are
        // paired only if the answer is unchanged.
        if (vpfm.isInstalled(context)) {
            vpfm.disconnect(connection);
        }
        // True is returned once clearing has run, whatever the outcome of the unlink threads.
        return true;
    }

    /**
     * Lists the files in shared_prefs under the app's data directory (the parent of the files
     * directory). When the listing is null, nothing is cleared and nothing is restored.
     */
    private static void clearSharedPreferences(final Context context, boolean saveAccountInformation) {
        File classXml = new File(context.getFilesDir().getParent() + "/shared_prefs/");
        final String[] list = classXml.list();
        if (list == null) {
            return;
        }

        // Read before the files are removed so it can be written back afterwards; it is read in
        // both modes but restored only when account information is kept.
        Uri nightImageFolderUri = BackupHelper.getSdCardUri(context);
        boolean isTermCheckedDecorationEffectiveness = false;
        boolean isTermCheckedFirmwareUpdate = false;
        // The two terms-of-use flags are read only when account information is kept; otherwise
        // they stay false and are not written back.
        if (saveAccountInformation) {
            isTermCheckedDecorationEffectiveness = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.term_of_use_decoration_effectiveness_check_box_is_checked), false);
            isTermCheckedFirmwareUpdate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.term_of_use_firmware_update_check_box_is_checked), false);
        }

        // The first pass empties each file through the SharedPreferences API with a synchronous
        // commit, so cached in-memory instances are emptied too, not just the file. For example
        // "settings.xml" becomes the name "settings".
        for (String name : list) {
            // The valvorio preferences are never cleared. The cocoroid file is kept only when
            // account information is saved. The second loop must use the same rule.
            if (!name.equals("jp.co.welrirel.android.valvorio.umayado.ui_preferences.xml")
                    && !(saveAccountInformation && name.equals("jp.co.welrirel.android.emopar.preference.cocoroid.xml"))) {
                String prefName = name.replace(".xml", "");
                SharedPreferences target = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                target.edit().clear().commit();
            }
        }

        try {
            // Pauses one second between the commit pass and the file deletion pass; an interrupt
            // only shortens the pause and deletion still runs.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        // Second pass removes the emptied files from disk, applying the same exclusion as the
        // first pass.
        for (String name : list) {
            if (!name.equals("jp.co.welrirel.android.valvorio.umayado.ui_preferences.xml")
                    && !(saveAccountInformation && name.equals("jp.co.welrirel.android.emopar.preference.cocoroid.xml"))) {
                File xml = new File(classXml, name);
                int retry = 0;
                // At most 10 delete attempts with no delay: each failure increments retry, and the
                // tenth failure reaches 10 and breaks. A file that still exists after that is left
                // without any report.
                while (xml.exists() && !xml.delete()) {
                    if (++retry >= 10) {
                        break;
                    }
                }
            }
        }

        // Written back only after the files are deleted, so the restored value is not removed by
        // the deletion pass.
        if (saveAccountInformation) {
            if (nightImageFolderUri != null) {
                BackupHelper.saveSdCardUri(context, nightImageFolderUri.toString());
            }
        }

        if (saveAccountInformation) {
            // Only a true flag is written back; a false flag stays absent, which reads as false
            // under the default used when it was read. apply writes asynchronously.
            if (isTermCheckedDecorationEffectiveness) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(context.getString(R.string.term_of_use_decoration_effectiveness_check_box_is_checked), isTermCheckedDecorationEffectiveness);
                editor.apply();
            }

            if (isTermCheckedFirmwareUpdate) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(context.getString(R.string.term_of_use_firmware_update_check_box_is_checked), isTermCheckedFirmwareUpdate);
                editor.apply();
            }
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE and then polls for the binder instead of waiting on a callback.
     * It returns the connection once onServiceConnected has stored a binder, or unbinds and
     * returns null on interrupt or timeout.
     */
    private static EmoparConnection bindEmoparService(Context context) {
        EmoparConnection connection = new EmoparConnection(context);
        Intent intent = new Intent(context, EmoparService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Counts summed sleep intervals rather than wall-clock time: 100 polls of 100 ms make up
        // the 10000 limit, so the real wait can be longer.
        long currentTime = 0;
        while (currentTime < 10000) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                releaseConnection(context, connection);
                return null;
            }
            ServiceBinder serviceBinder = connection.getService();
            if (serviceBinder != null) {
                return connection;
            }
            currentTime += 100;
        }
        releaseConnection(context, connection);
        return null;
    }

    /**
     * Removes the listener before unbinding, but only when a binder was stored, since
     * onServiceDisconnected sets it to null.
     */
    private static void releaseConnection(Context context, EmoparConnection connection) {
        ServiceBinder binder = connection.getService();
        if (binder != null) {
            binder.removeListener(connection);
        }
        context.unbindService(connection);
    }

    /**
     * Serves both as the ServiceConnection and as the listener for service state. Access to the
     * binder goes through synchronized methods, while ready is set by the listener callback and
     * polled by waitForReady.
     */
    private static class EmoparConnection implements ServiceConnection, ValueListener {
        private boolean ready = false;
        private Context context;
        private ServiceBinder service;

        private EmoparConnection(Context context) {
            this.context = context;
        }

        private synchronized ServiceBinder getService() {
            return service;
        }

        /**
         * Sleeps before each check, so even an already-ready service returns after about one
         * second; it gives up after 60 one-second checks, or at once on interrupt.
         */
        private boolean waitForReady() {
            long currentTime = 0;
            while (currentTime < 60000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
                if (ready) {
                    return true;
                }
                currentTime += 1000;
            }
            return false;
        }

        @Override
        public void onValueChanged(int newValue) {
            DebugLog.debugLog("DataClearUtil", "onEmoparState state:" + newValue);
            // Only state 3 sets ready; every other value is just logged, and ready is never set
            // back to false.
            switch (newValue) {
                case 3:
                    ready = true;
                    break;
            }
        }

        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.debugLog("DataClearUtil", "service connected");
            // The cast expects the in-process binder returned by EmoparService. Registering here
            // is what lets onValueChanged receive the state changes waitForReady depends on.
            this.service = (ServiceBinder) service;
            this.service.addListener(this);
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            DebugLog.debugLog("DataClearUtil", "service disconnected");
            // Unbinds and deregisters itself, then clears the binder so getService returns null
            // and releaseConnection skips removeListener.
            context.unbindService(this);
            if (this.service != null) {
                this.service.removeListener(this);
            }
            service = null;
        }
    }
}
