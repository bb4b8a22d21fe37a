/*
 * Turns Android power broadcasts into "Battery" events. A receiver registered in onCatcherStart
 * handles plug, unplug and level-change intents and hands each result to sendBatteryEvent, which
 * packs the level, a timestamp and an event type into a Bundle for dispatchEvent. Unplugging also
 * stores the time in two shared stores and records a habit entry; plugging in records a habit
 * entry too. The receiver keeps lastEventTime and lastBatteryLevel between intents, so level
 * events depend on the level seen before. onCatcherStart must run before onCatcherStop, because
 * unregisterReceiver throws for a receiver that was never registered.
 */
package jp.co.welrirel.android.environment.catcher.battery;

import app.db.SharedDataStore;

import app.device2.BuildCheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.BatteryManager;
import android.os.Bundle;

import app.habit.HabitRecorder;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.systemwrapper.DebugLog;

/**
 * バッテリー状態を提供する。
 */
public class BatteryCatcher extends AbstractCatcher {
	private static final String EVENT_NAME = "Battery";

	private static final String keyBatteryLevel = "keyBatteryLevel";
	private static final String EVENT_TYPE = "event_type";
	
	// バッテリ残量閾値(低い)(%)
	private static final int LOW_LEVEL = BuildCheck.isDisabled()? 20 : 10;
	
	/**
	 * Starts at 0 and changes only on plug or unplug, so the first power event reports a
	 * lastupdate of 0.
	 */
	private long lastEventTime;
	/**
	 * -1 means no level has been seen yet; power events send this field as it stands, so they
	 * carry -1 until the first level change arrives.
	 */
	private int lastBatteryLevel = -1;
	
	public static String getCatcherName(){
		return EVENT_NAME;
	}
	
    /**
     * バッテリ情報をイベント通知する
     */
	private void sendBatteryEvent(final long lastupdate, final int eventType, final int batteryLevel){
		final Bundle bundle = new Bundle();
    	
    	bundle.putInt(keyBatteryLevel, batteryLevel);
    	bundle.putLong("lastupdate", lastupdate);
    	bundle.putInt(EVENT_TYPE, eventType);
    	
        dispatchEvent(EVENT_NAME, bundle);
	}
	
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                final long now = System.currentTimeMillis();
                final String action = intent.getAction();

                if(Intent.ACTION_POWER_DISCONNECTED.equals(action)){
                    SharedDataStore.putLong(context, "habit_data_LastChargeFinish", now);

                    // 共有領域に充電落ちた時刻を設定
                    putLong("KeyLastCharge", now);

                    // The event carries the time of the previous plug or unplug rather than now,
                    // which gives the start of the state that just ended; lastEventTime moves
                    // forward only after sending.
                    sendBatteryEvent(lastEventTime, 2, lastBatteryLevel);

                    lastEventTime = now;

                    // 充電ケーブル抜き取り
                    final HabitRecorder habitRecorder = new HabitRecorder(getContext());
                    habitRecorder.recordHabit(13, now, null, 1);
                }else if(Intent.ACTION_POWER_CONNECTED.equals(action)){
                    sendBatteryEvent(lastEventTime, 1, lastBatteryLevel);
                    lastEventTime = now;

                    // 充電ケーブル差込
                    final HabitRecorder habitRecorder = new HabitRecorder(context);
                    habitRecorder.recordHabit(11, now, null, 1);
                }else if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

                    // getIntExtra returns -1 when EXTRA_LEVEL is missing; such intents are ignored
                    // and the stored level is kept.
                    if(level >= 0) {
                        if(lastBatteryLevel >=0){
                            // Events fire only when a bound is crossed: with LOW_LEVEL 10, a drop
                            // from 11 to 10 sends type 3, but a later drop from 10 to 9 sends
                            // nothing because the previous level is no longer above 10; likewise
                            // 99 to 100 sends type 4 once.
                            if(level <= LOW_LEVEL && lastBatteryLevel > LOW_LEVEL){
                                sendBatteryEvent(now, 3, level);
                            }else if(level >= 100 && lastBatteryLevel < 100){
                                sendBatteryEvent(now, 4, level);
                            }
                        }
                        // Stored after the comparison so the next intent compares against this
                        // one; the first valid level only seeds the field and sends nothing.
                        lastBatteryLevel = level;
                    }
                }
            }
            catch(SQLiteException e)
            {
                // Only SQLite errors are caught and logged; any other exception leaves onReceive.
                DebugLog.logException("BatteryCatcher", "SQLite Error", e);
            }
        }
    };
	
	@Override
	public int onCatcherStart()
	{
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        
        getContext().registerReceiver(batteryReceiver, filter, Context.RECEIVER_EXPORTED);

		return 0;
	}

	@Override
	public int onCatcherStop() {
		getContext().unregisterReceiver(batteryReceiver);
		
		return 0;
	}

}
