/*
 * Finds and caches the IEmopaSystemService binder, but only when a particular system shared
 * library is installed. checkLibraryAvailable records the first non-null Context and caches
 * whether the library exists. getService then looks the binder up by name, starts the service and
 * polls if it is not yet published, and links a death recipient. On binder death, onServiceDied
 * clears the cache and restarts the service for the next lookup.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.Arrays;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class SystemServiceManager {
    /**
     * First non-null context seen by checkLibraryAvailable, or whatever setContext stores; used to
     * query shared libraries and to start the service.
     */
    private static Context context = null;
    /**
     * Null until a check with a usable context completes; it is not recomputed after that.
     */
    private static Boolean libraryAvailable;

    /**
     * One recipient instance shared by every binder linked in getService.
     */
    private final static IBinder.DeathRecipient deathRecipient = SystemServiceManager::onServiceDied;

    private static synchronized void clearService() {
        service = null;
    }

    private static IEmopaSystemService toEmopaService(IBinder binder) {
        // The result of this model check is not used
        Arrays.asList(new String[]{"SH-02J", "SHV37", "SHV37_u", "DM-01J", "SH-M04"}).contains(Build.MODEL);
        // asInterface yields null for a null binder, which is how an unpublished service shows up.
        return IEmopaSystemService.Stub.asInterface(binder);
    }

    private static IEmopaSystemService service;

    /**
     * Synchronized, so other callers, and clearService on binder death, wait while one caller
     * polls below.
     */
    public static synchronized IEmopaSystemService getService() {
        if (!checkLibraryAvailable(context)) {
            return null;
        }
        IBinder binder = null;
        if (service == null) {
            binder = ServiceManager.getService("EmopaSystemService");
            service = toEmopaService(binder);
            if (service != null) {
                try {
                    binder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    service = null;
                }
            }
        }
        if (service == null && context != null) {
            // Start the service and poll for its binder a few times
            Intent intent = new Intent();
            intent.setClassName("jp.co.welrirel.android.emopa.systemservice", "jp.co.welrirel.android.emopa.systemservice.EmopaSystemService");
            context.startService(intent);
            // Up to four lookups with a 100 ms pause after each of the first three: retry 0, 1 and
            // 2 look up and sleep, and retry 3 looks up once more and stops. That is about 300 ms
            // when the service never appears.
            int retry = 0;
            while (service == null) {
                binder = ServiceManager.getService("EmopaSystemService");
                service = toEmopaService(binder);
                if (retry >= 3) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                retry++;
            }
            if (service != null) {
                try {
                    binder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    service = null;
                }
            }
        }
        return service;
    }

    public static boolean isLibraryAvailable() {
        return checkLibraryAvailable(null);
    }

    public static boolean checkLibraryAvailable(Context context) {
        // When both the stored and the passed context are null, false is returned without caching,
        // so a later call with a context still runs the check.
        if (libraryAvailable == null) {
            if (SystemServiceManager.context == null) {
                SystemServiceManager.context = context;
                if (context == null) {
                    DebugLog.logInfo("SystemServiceManager", "Both sContext and context are null");
                    return false;
                }
            }
            String[] nameList = SystemServiceManager.context.getPackageManager().getSystemSharedLibraryNames();
            libraryAvailable = false;
            if (nameList != null) {
                // Any shared library name starting with the fixed prefix counts, and the loop
                // checks every name.
                for (String eachName : nameList) {
                    if (eachName.startsWith("jp.co.welrirel.android.emopar.systemservice")) {
                        libraryAvailable = true;
                        DebugLog.logInfo("SystemServiceManager", "Library found :" + eachName);
                    }
                }
                if (!libraryAvailable) {
                    DebugLog.logInfo("SystemServiceManager", "Library not found :jp.co.welrirel.android.emopar.systemservice");
                }
            } else {
                DebugLog.logInfo("SystemServiceManager", "SystemSharedLibrary is null");
            }
        }
        return libraryAvailable;
    }

    /**
     * clearService takes the class lock, so this waits for any getService call in progress.
     */
    private static void onServiceDied() {
        clearService();
        if (context != null) {
            Intent intent = new Intent();
            intent.setClassName("jp.co.welrirel.android.emopa.systemservice", "jp.co.welrirel.android.emopa.systemservice.EmopaSystemService");
            context.startService(intent);
        }
    }

    /**
     * Replaces the stored context unconditionally, whereas checkLibraryAvailable only fills it
     * when it is empty.
     */
    public static void setContext(Context context) {
        SystemServiceManager.context = context;
    }
}
