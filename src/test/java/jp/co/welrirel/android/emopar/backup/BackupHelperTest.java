/*
 * Exercises three BackupHelper paths, each on a package first marked debuggable so the provider
 * accepts the calls. The first two tests write a nickname setting (and in the first, an
 * OperatingTime row) to a password-protected file, wipe them, and check that a restore puts them
 * back. The third inserts a location point two days old and checks that a Google backup keeps the
 * entry from one day ago in the list it returns.
 */
package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.LocationPoints;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A backup file written from the app's settings and provider rows brings them back when it is
 * restored; the wrong password opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {

    @Test
    public void aBackupFileRestoresTheRowsAndSettingsItWasWrittenFrom() {
        Context context = RuntimeEnvironment.getApplication();
        // The provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The setting and the row are what the backup must carry; both are removed after
        // backupToFile, so only the restore can bring them back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_nickname", "Hana").commit();
        ContentValues row = new ContentValues();
        row.put("START_TIME", 1_700_000_000_000L);
        context.getContentResolver().insert(OperatingTime.URI, row);

        // backupToFile and restoreFromFile report success as 1, and the file lands in the local
        // backup directory under the given name, which the next line rebuilds as a path.
        assertEquals(1, BackupHelper.backupToFile(context, "pass1234", "test.ebk"));
        String path = BackupHelper.getLocalBackupDir(context) + "/test.ebk";
        prefs.edit().clear().commit();
        context.getContentResolver().delete(OperatingTime.URI, null, null);

        // Only "not 1" is checked: a wrong password must not validate, whatever code it yields.
        assertNotEquals(1, BackupHelper.validateBackupFile(context, "wrong", path));
        // A one-element array lets the anonymous listener record progress, since a captured local
        // must be effectively final.
        int[] progress = new int[1];
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int done, int total) {
                progress[0] = done;
            }

            @Override
            public void onComplete(int done, int total) {
            }
        };
        assertEquals(1, BackupHelper.restoreFromFile(context, "pass1234", path, false, listener, "setting", "FILE"));

        assertEquals("Hana", prefs.getString("pref_key_nickname", null));
        try (Cursor cursor = context.getContentResolver().query(OperatingTime.URI, null, null, null, null)) {
            // moveToFirst puts the cursor on the row; without it, getLong would read from before
            // the first row.
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals(1_700_000_000_000L, cursor.getLong(cursor.getColumnIndex("START_TIME")));
        }
    }

    @Test
    public void aRestoreFromFilesAfterACancelledRestoreStillRestores() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_nickname", "Hana").commit();
        assertEquals(1, BackupHelper.backupToFile(context, "pass1234", "merge.ebk"));
        File file = new File(BackupHelper.getLocalBackupDir(context) + "/merge.ebk");
        prefs.edit().clear().commit();

        // An earlier restore was cancelled by the user.
        BackupHelper.cancelRestore();
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int done, int total) {
            }

            @Override
            public void onComplete(int done, int total) {
            }
        };
        assertEquals(1, BackupHelper.restoreFromFiles(context, "pass1234", new File[] {file}, false,
                listener, "setting", "FILE"));

        assertEquals("Hana", prefs.getString("pref_key_nickname", null));
    }

    @Test
    public void aGoogleBackupKeepsTheEntryThatHoldsTheOldestLocationPoint() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        long now = System.currentTimeMillis();
        ContentValues point = new ContentValues();
        // 86_400_000 ms is one day, so the point is stamped 48 hours back and the entry below 24
        // hours back.
        point.put("TIMESTAMP", now - 2 * 86_400_000L);
        point.put("LOCATIONKEY", 65_894_807L);
        point.put("POINT", 1.5f);
        context.getContentResolver().insert(LocationPoints.URI, point);

        // The entry written a day ago holds that point, so the next backup keeps it.
        long entry = now - 86_400_000L;
        // The entry list is wrapped in an ArrayList because Collections.singletonList alone is
        // immutable; the map goes in empty.
        List kept = BackupHelper.backupToGoogleBackup(context, new ArrayList<>(Collections.singletonList(entry)),
                new HashMap());

        assertTrue(kept.contains(entry));
    }
}
