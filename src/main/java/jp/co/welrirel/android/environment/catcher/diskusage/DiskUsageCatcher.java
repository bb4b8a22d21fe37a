/*
 * Records the capacity and usage of internal and removable storage into the DiskUsage provider,
 * and dispatches the same figures as an event. A one-shot wake-up alarm fires at the next 07:00 or
 * 19:00 boundary. Its broadcast reaches storageReceiver, which records a row with status 0 through
 * getCatcherType and arms the next alarm. A low-storage broadcast records a row with status 1
 * without rescheduling. Each recording trims rows older than about a week. onCatcherStart must run
 * first, since it sets alarmManager and registers the receiver that the alarm methods rely on.
 */
package jp.co.welrirel.android.environment.catcher.diskusage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Calendar;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.DiskUsage;

public class DiskUsageCatcher extends AbstractCatcher {
	
	private static final String TAG = "DiskUsage";
    
    /**周期動作のアクション*/
    private static final String INTENT_ACTION_GET_MEMORY_USAGE
    = "jp.co.welrirel.android.gripsupporter.modules.diskusage.intent.action.get_memoryusage";
    
    /**
     * Set in onCatcherStart; scheduleAlarm and cancelAlarm would throw a NullPointerException if
     * called before it.
     */
    private AlarmManager alarmManager;
    
    private final BroadcastReceiver storageReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ){
            String action = intent.getAction();
            // The alarm broadcast takes the same path as a direct getCatcherType call, so each
            // firing both records a row and arms the next alarm.
            if( INTENT_ACTION_GET_MEMORY_USAGE.equals(action)){
            	getCatcherType();
            } else if( Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)){
            	// Low-storage broadcasts record with status 1 but do not reschedule, so they add
            	// rows between the regular ones.
            	recordUsage( 1 );
            }
		}
    	
    };

    private void recordUsage( int lowStroage ){
        long[] uses = getStorageUsage(Environment.getExternalStorageDirectory().getAbsolutePath());

        long[] extUses;
		String sdcardPath = findExternalSdPath(getContext());
		if (sdcardPath != null) {
			extUses = getStorageUsage(sdcardPath);
		} else {
			// With no removable card found, a zero-filled array makes the external columns 0; only
			// indices 0 and 1 are ever read.
			extUses = new long[4];
		}

        // DB書き込み
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();
        values.put("TIMESTAMP", now);
        values.put("INTERNALSD_MAX", uses[0]);
        values.put("INTERNALSD_USED", uses[1]);
        values.put("EXTERNALSD_MAX", extUses[0]);
        values.put("EXTERNALSD_USED", extUses[1]);
        values.put("STORAGE_STATUS", lowStroage);
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.insert(DiskUsage.URI, values);
        // The cutoff is now minus 169 hours (7*24+1), moved forward to the next boundary: a call
        // at 10:30 on day D gives 09:30 on D-7, then 19:00 on D-7, and earlier rows are deleted.
        contentResolver.delete(DiskUsage.URI, String.format("%s < %d", "TIMESTAMP", nextWindowStart(System.currentTimeMillis() - (7 * 24 + 1) * 3600000L)), null);
        contentResolver.notifyChange(DiskUsage.URI, null);

        broadcastUsage(now, uses[0], uses[1], extUses[0], extUses[1], lowStroage);
    }

    public static String getTag(){
        return TAG;
    }
    
    /**
     * Moves a time to the next 07:00 or 19:00 boundary: 10:30 gives 19:00 the same day, 20:15
     * gives 07:00 the next day, 03:00 gives 07:00 the same day, and exactly 07:00 gives 19:00.
     */
    private long nextWindowStart(long fromTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromTime);
        
        int time = calendar.get(Calendar.HOUR_OF_DAY);
        if (time >= 7 && time < 19) {
            // 日中の時間
            calendar.set(Calendar.HOUR_OF_DAY, 19);
        } else if (time >= 19) {
            // 夜の時間
            calendar.set(Calendar.HOUR_OF_DAY, 7);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            // 深夜の時間
            calendar.set(Calendar.HOUR_OF_DAY, 7);
        }
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }
    
    /**
     * ストレージ状況を取得します。
     * */
    private long[] getStorageUsage(String path){
        // Index 0 holds total bytes and index 1 used bytes; if StatFs rejects the path with
        // IllegalArgumentException, both stay 0.
        long[] uses = new long[2];
        try{
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        // availableblocks holds the used-block count, total minus available: with 4096-byte
        // blocks, 1000 total and 250 available, uses becomes {4096000, 3072000}.
        long availableblocks = blockCount - stat.getAvailableBlocks();

        uses[0] = blockCount * blockSize;
        uses[1] = availableblocks * blockSize;
        } catch (IllegalArgumentException e) {
        }
        
        return uses;
    }
    
	private void broadcastUsage(long timestamp,long internalSdMax,long internalUsed,
			long externalSdMax,long externalUsed, int lowStorage){
        Bundle bundle = new Bundle();

        bundle.putLong("TimeStamp", timestamp);
        bundle.putLong("InternalSdMax",internalSdMax);
        bundle.putLong("InternalSdUsed", internalUsed);
        bundle.putLong("ExternalSdMax", externalSdMax);
        bundle.putLong("ExternalSdUsed", externalUsed);
        bundle.putInt("StorageStatus", lowStorage);
        dispatchEvent(TAG, bundle);
	}
    
    private void scheduleAlarm() {
   		// Only one alarm is pending at a time; getCatcherType re-arms it after each firing.
   		long time = nextWindowStart( System.currentTimeMillis() );
        // Request code 0 with the same action yields a matching PendingIntent, which lets
        // cancelAlarm find this alarm; RTC_WAKEUP with setAndAllowWhileIdle lets it fire during
        // Doze.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
        		new Intent( INTENT_ACTION_GET_MEMORY_USAGE ), PendingIntent.FLAG_IMMUTABLE );
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time , pendingIntent);
    }
    
    private void cancelAlarm() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0,
        		new Intent( INTENT_ACTION_GET_MEMORY_USAGE ), PendingIntent.FLAG_IMMUTABLE );
        alarmManager.cancel(pendingIntent);
    }


    /**
     * Returns the mount root of the first app-specific external directory outside
     * /storage/emulated/, e.g. /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234;
     * null entries are skipped, and null is returned if no other entry qualifies.
     */
    public String findExternalSdPath(Context context) {
        String targetPath = null;
        for (File file : context.getExternalFilesDirs(null)) {
            if (file != null) {
                String absPath = file.getAbsolutePath();
                if (!absPath.startsWith("/storage/emulated/")) {
                    String[] splitPath = absPath.split("/");
                    return "/" + splitPath[1] + "/" + splitPath[2];
                }
            }
        }
    	return targetPath;
    }

	@Override
	public int onCatcherStart() {
        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_GET_MEMORY_USAGE );
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        // The receiver handles the alarm action, so it must be registered before scheduleAlarm
        // arms the first alarm.
        getContext().registerReceiver( storageReceiver, filter, Context.RECEIVER_EXPORTED);
        scheduleAlarm();
		return 0;
	}
	
	@Override
	public int onCatcherStop() {
		// The pending alarm is cancelled before the receiver goes away, so no further periodic
		// broadcast is armed.
		cancelAlarm();
		getContext().unregisterReceiver( storageReceiver );
		return 0;
	}

	@Override
	public int getCatcherType() {
		// Records a normal-status row and arms the next alarm; the receiver calls this on every
		// alarm broadcast.
		recordUsage(0);
		scheduleAlarm();
		return 0;
	}
}
