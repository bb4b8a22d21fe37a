/*
 * Shows an alarm reminder from 20:00. On resume it schedules an RTC broadcast for the next 20:00
 * and re-arms it on every receipt, including local time and timezone changes. When the broadcast
 * fires near home, refreshAlarmView sets MIDDLE with value 75 if DayStatusChecker reports a
 * non-zero status, or INVISIBLE otherwise, and starts watching ALARM_CHANGED. The alarmFired flag
 * gates home in/out handling and onStop: leaving home drops to BACKGROUND, and stopping resets
 * everything. A message lowers the priority to BACKGROUND and clears a stored flag.
 */
package jp.co.welrirel.android.emopar.planner.alarm;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;
import app.db.DayStatusChecker;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import settings.AppPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

/**
 * 　アラームプランナーです。
 * 20時以降、アラームが設定されている場合に表示します。
 */
public class AlarmPlanner extends AbstractSpeechAgent
                          implements IndexedFlagListener, StartStopListener {

	/**
	 * Assigned in onResume from the app context; the receivers and DayStatusChecker calls read it,
	 * so they rely on onResume having run first.
	 */
	private Context context;

	// 次回のアラーム時刻
	private long alarmTime;

	// 20時の通知と時刻変更を受信するレシーバ
	private RecommendAlarmReceiver recommendAlarmReceiver = null;

	// アラーム設定の変更を受信するレシーバ
	private AlarmChangeReceiver alarmChangeReceiver = null;

	// 20時の通知を受信したかどうか
	private boolean alarmFired = false;

	/**
	 * アラームの設定状態に応じて優先度を更新します。
	 */
	private void refreshAlarmView() {
		// A non-zero status takes the visible branch; the next alarm time is cached so
		// onAlarmDataChanged can later tell whether it moved.
		if (DayStatusChecker.getStatus(context) != 0) {
			// アラームが設定されている場合

			// アラーム時刻を取得
			alarmTime = DayStatusChecker.getNextAlarmTime(context);

			setPriorityWithValue(SpeechPriority.MIDDLE, 75);

			// 設定変更がありうるので監視登録を行う。
			if(alarmChangeReceiver == null){
				// Created once; later refreshes reuse the registered receiver until resetAlarm
				// unregisters it and clears the field.
				alarmChangeReceiver = new AlarmChangeReceiver();
				alarmChangeReceiver.register();
			}
		} else {
			// 設定なし→表示しない
			setPriority(SpeechPriority.INVISIBLE);

		}
	}

	/**
	 * 20時のアラームのスケジュールと、時刻変更の受信を行う
	 */
	private class RecommendAlarmReceiver extends BroadcastReceiver {
		private AlarmManager alarmManager;
		private PendingIntent pendingIntent = null;
		/**
		 * Reads the outer context field, so it must be constructed after onResume has set it.
		 */
		public RecommendAlarmReceiver() {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}

		// スケジュールされたアラームをキャンセルする
		public void cancelPendingAlarm() {
			// Nothing scheduled or already cancelled: returns without touching AlarmManager, so
			// repeated calls do nothing.
			if (pendingIntent == null)
				return;
			alarmManager.cancel(pendingIntent);

			// Cleared so a later cancel call returns early.
			pendingIntent = null;
		}

		/**
		 * レシーバの登録を行う。
		 */
		public void register() {
			// 自前のアラーム設定を受信
			context.registerReceiver(this, new IntentFilter(
					"jp.co.welrirel.android.emopar.Planner.RecommendAlarm"), Context.RECEIVER_EXPORTED);

			// 時間変化などの通知受信（インテントフィルタの登録）
			IntentFilter intentFilter = new IntentFilter();
			// These two actions arrive through LocalBroadcastManager, so they need this separate
			// local registration besides the context registration above.
			intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
			intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					intentFilter);
		}

		/**
		 * アラームのスケジューリング
		 */
		public void scheduleAlarm() {
			// The earlier alarm is cancelled first, so only the newly computed time stays
			// scheduled.
			cancelPendingAlarm();

			// アラーム発火時刻を算出
			long time = computeNextAlarmTime();

			Intent i = new Intent("jp.co.welrirel.android.emopar.Planner.RecommendAlarm");
			// The same action and request code 0 are used each time, so this PendingIntent matches
			// the one cancelled above.
			pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

			// RTC does not wake the device, so delivery can come later than 20:00 while the device
			// sleeps.
			alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		}

		/**
		 * レシーバの登録解除を行う。
		 */
		public void unregister() {
			// Cancels the pending 20:00 alarm, then removes both the context and the local
			// registrations made in register.
			cancelPendingAlarm();
			context.unregisterReceiver(this);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}

		/**
		 * Every received action re-arms the alarm: after the 20:00 broadcast the next time is
		 * tomorrow's 20:00, and after a time or timezone change it is recomputed against the new
		 * clock.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// 20時の通知の場合。
			if (intent.getAction().equals(
					"jp.co.welrirel.android.emopar.Planner.RecommendAlarm")) {

				// Set even when away from home, so home in/out events are handled from this point
				// on.
				alarmFired = true;

				// 家にいるかの判定
				if (HomesDao.isNearHomeWithFlag(AlarmPlanner.this.context) == true) {
					// Shown only if near home at 20:00; if away, coming home later reaches
					// refreshAlarmView through onIndexedFlag and onRecommendAlarm.
					AlarmPlanner.this.refreshAlarmView();

				}
			}

			// 受信するたびに次のアラームを設定する。（繰り返し設定）
			scheduleAlarm();
		}
	}

	/**
	 * アラーム設定状態の変更を受信するためのレシーバ
	 *
	 */
	private class AlarmChangeReceiver extends BroadcastReceiver{

		/**
		 * アラーム設定状態を再更新する
		 * @param planner
		 */
		static private void refreshAlarmData(final AlarmPlanner planner){
			planner.onAlarmDataChanged();
		}

		/**
		 * レシーバの登録を行う。
		 */
		public void register() {
			context.registerReceiver(this,new IntentFilter("android.intent.action.ALARM_CHANGED"), Context.RECEIVER_EXPORTED);
		}

		/**
		 * レシーバの登録解除を行う。
		 */
		public void unregister() {
			context.unregisterReceiver(this);
		}

		/**
		 * ALARM_CHANGEDの受信
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// The refresh is posted to a Handler bound to the thread running onReceive, so it runs
			// after onReceive returns.
			if (intent.getAction().equals("android.intent.action.ALARM_CHANGED")) {

			    // アラーム設定状態の再更新を行う。
	            Handler mAlarmHandler = new Handler();
	            mAlarmHandler.post(() -> refreshAlarmData(AlarmPlanner.this));
				return;
			}

		}
	}

	/**
	 * 次の20時の時刻を返す。
	 * @return
	 */
	private long computeNextAlarmTime() {

		// 現在の時間
		Calendar c = Calendar.getInstance();
		// Example: at 21:30, today's 20:00 is already past, so one day is added and the result is
		// tomorrow at 20:00; at 19:00 the result stays today at 20:00.
		long nowTime = c.getTimeInMillis();

		// 発火時間を設定
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// 既に過ぎていれば翌日にする。
		if (c.getTimeInMillis() < nowTime) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		return c.getTimeInMillis();
	}

    /**
     * 自宅に戻った時にアラームの状態を更新する。
     */
    private void onRecommendAlarm() {
        refreshAlarmView();
    }

    /**
     * 外に出た時にアラームを優先度バックグラウンドにします。
     */
    private void setBackgroundIfVisible() {
    	// 現在がINVISIBLE以外であるなら、BACKGROUND優先度にする
        if (getPriority().getValue() != SpeechPriority.INVISIBLE.getValue()) {
            // Any visible level drops to BACKGROUND; INVISIBLE stays as it is.
            setPriority(SpeechPriority.BACKGROUND);
        }
    }

	/**
	 * アラームの状態をリセットします。
	 */
	private void resetAlarm() {
		// Clears the 20:00 flag so home events are ignored again until the next 20:00 broadcast,
		// hides the planner and stops watching ALARM_CHANGED.
		alarmFired = false;
		setPriority(SpeechPriority.INVISIBLE);
		if (alarmChangeReceiver != null) {
			alarmChangeReceiver.unregister();
			alarmChangeReceiver = null;
		}
	}

    /**
     * アラームの設定に変化があった場合
     */
    private void onAlarmDataChanged() {
    	// Unlike refreshAlarmView, a set alarm here only reaches BACKGROUND, never MIDDLE.
    	if (DayStatusChecker.getStatus(context) == 0) {
            // アラームの設定がない
    		setPriority(SpeechPriority.INVISIBLE);

    	}
    	else{
    		setPriority(SpeechPriority.BACKGROUND);
    	}

    	// アラーム設定時刻を取得
    	long tmpNextMillis = DayStatusChecker.getNextAlarmTime(context);

    	// 次のアラーム時刻が変わったかどうかを判定する。
        if (alarmTime != tmpNextMillis) {

        	// アラーム設定時刻更新
            alarmTime = tmpNextMillis;

            // 変更された時刻を保存
            AppPreferences perf = AppPreferences.getInstance();
            // Written only when the time differs from the cached value, so AlarmDataKey holds the
            // most recent changed next-alarm time.
            perf.putLong("AlarmDataKey", tmpNextMillis);

        }
    }
    /**
     * 在宅状態の変化を監視します。自宅を出たときと帰ったときに動作が変わります。
     */

    @Override
	public void onIndexedFlag(final int src, final boolean status) {
        // 20時の通知を受信した後のみ処理する
        if (alarmFired == false) {
        	// Before the 20:00 broadcast has arrived, home changes are ignored.
        	return;
        }

        // 1: 自宅の出入り
        if (src == 1) {
        	// Source 1 is the home in/out flag: false drops a visible planner to BACKGROUND, and
        	// true re-reads the alarm status.
        	if (status == false) {

        		 // 外に出たとき
                setBackgroundIfVisible();
            }
        	else{
        		// 中に戻った
        		onRecommendAlarm();
        	}
        }
	}
    @Override
	public void onStart() {
        // nop
	}

	@Override
	public void onStop() {
        // 20時の通知を受信した後のみ処理する
        if (alarmFired == false) {
        	return;
        }

        // Runs only after 20:00 has fired; otherwise onStop leaves all state as it is.
        resetAlarm();
	}

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "RecommendAlarm";
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set before the receivers are created, because their constructors and register methods
		// read it.
		context = getAppContext();

		// The null check keeps one receiver and one scheduled alarm across repeated resumes;
		// onReset clears the field so the next resume builds a new one.
		if(recommendAlarmReceiver == null){
			recommendAlarmReceiver = new RecommendAlarmReceiver();
			recommendAlarmReceiver.register();

			// 次回のアラーム設定を行う。
			recommendAlarmReceiver.scheduleAlarm();

		}

		// イベントのリスナー登録
		getDispatcher().registerListener(this, new Handler());

		// 20時以降ならアラームチェックを行う
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: resuming at 21:00 gives hour 21, so the alarm status is checked now rather than
        // at tomorrow's 20:00 broadcast; resuming at 9:00 sets INVISIBLE.
        if (hourOfDay >= 20) {
        	refreshAlarmView();
        }
        else{
        	// 休眠させる。
        	setPriority(SpeechPriority.INVISIBLE);
        }
	}

	/**
	 * 本プランナーが停止したときの処理です。
	 */
	@Override
	public void onReset() {
		// Cancels the scheduled 20:00 alarm and removes both registrations before the dispatcher
		// listener is dropped.
		if(recommendAlarmReceiver != null){
			recommendAlarmReceiver.unregister();
			recommendAlarmReceiver = null;
		}

		getDispatcher().unregisterListener(this);
		super.onReset();
	}

	@Override
	public void onMessage(OutputType type) {

        // BACKGROUNDより高い優先度ならBACKGROUNDに下げる
        if (getPriority().getValue() > SpeechPriority.BACKGROUND.getValue()) {
            // Levels above BACKGROUND drop to it once the planner has spoken; BACKGROUND and lower
            // are kept.
            setPriority(SpeechPriority.BACKGROUND);
        }

		// アラーム発話したかどうかの状態を消す。
		AppPreferences pref = AppPreferences.getInstance();
        // Clears the AlarmSpeakSleep flag before the superclass handles the message.
        pref.putBoolean("AlarmSpeakSleep", false);

	    super.onMessage(type);
	}
}
