package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.DocumentsContract;

import androidx.preference.PreferenceManager;

import java.io.File;

import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import sdcard.SdCardStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The backup service that a data transfer binds: it writes the app's rows and settings to a
 * backup file in the SD card's granted tree (its stand-in over a folder) and restores them from
 * it; the wrong password finds the file unreadable. A client in another process hears the result
 * through its listener's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoparBackupServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final int[] result = {-1};
    private final EmoparBackupServiceListener listener = new EmoparBackupServiceListener.Stub() {
        @Override
        public void onProgress(int progress, int total) {
        }

        @Override
        public void onResult(int code) {
            result[0] = code;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    };

    @Test
    public void aBackupOnTheSdCardRestoresTheRowsAndSettings() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        File sd = new File(context.getCacheDir(), "sdcard");
        sd.mkdirs();
        SdCardStandIn.setFolder(sd);
        Robolectric.setupContentProvider(SdCardStandIn.class, "sdcard.standin");
        BackupHelper.saveSdCardUri(context,
                DocumentsContract.buildTreeDocumentUri("sdcard.standin", SdCardStandIn.getRootId()).toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_nickname", "Hana").commit();
        ContentValues row = new ContentValues();
        row.put("START_TIME", 1_700_000_000_000L);
        context.getContentResolver().insert(OperatingTime.URI, row);
        BindEmoparBackupService service = (BindEmoparBackupService)
                Robolectric.buildService(EmoparBackupService.class).create().get().onBind(new Intent());

        service.startBackup("pass1234", listener);
        assertEquals(0, awaitResult());
        String[] files = new File(sd, "PRIVATE/SHARP/BACKUP/EMOPAR").list();
        assertEquals(1, files.length);
        // A file that the password can't open is reported as holding no backup data.
        assertEquals(1, service.queryStatus(files[0], "wrong"));
        assertEquals(0, service.queryStatus(files[0], "pass1234"));

        prefs.edit().remove("pref_key_nickname").commit();
        context.getContentResolver().delete(OperatingTime.URI, null, null);
        // The restore clears the old data while bound to the resident service.
        // As on a device, unbinding calls no onServiceDisconnected (DataClearUtil unbinds there again).
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, EmoparService.class),
                Robolectric.buildService(EmoparService.class).get().onBind(null));
        service.startRestore(files[0], "pass1234", listener);
        assertEquals(0, awaitResult());

        assertEquals("Hana", prefs.getString("pref_key_nickname", null));
        try (Cursor cursor = context.getContentResolver().query(OperatingTime.URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void aListenerInAnotherProcessGetsTheResult() throws Exception {
        // The listener as the service holds it from another process: each call is a transaction.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return listener.asBinder().transact(code, data, reply, flags);
            }
        };
        BindEmoparBackupService service = (BindEmoparBackupService)
                Robolectric.buildService(EmoparBackupService.class).create().get().onBind(new Intent());

        // No SD card is granted, so the backup fails.
        service.startBackup("pass1234", EmoparBackupServiceListener.Stub.asInterface(remote));
        assertEquals(2, awaitResult());
    }

    private int awaitResult() throws InterruptedException {
        result[0] = -1;
        for (int i = 0; i < 400 && result[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result[0];
    }
}
