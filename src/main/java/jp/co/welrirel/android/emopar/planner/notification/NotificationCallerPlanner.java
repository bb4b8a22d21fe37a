/*
 * Watches notification bundles from the dispatcher. When a mail-app or missed-call notification is
 * posted while the agent is INVISIBLE and no alarm is pending, it arms a five-minute alarm. When
 * the alarm fires, the priority becomes HIGH with value 75, and if a dock is connected,
 * notifySpeakCandidate follows one second later. Each bundle also rebuilds a summary of the other
 * notifications under "KeyNotificationOfEachApp". Greeting changes under "GreetingDataKey" stop
 * listening while asleep and resume it after a greeting ends, and onReset swaps in a no-op alarm
 * receiver.
 */
package jp.co.welrirel.android.emopar.planner.notification;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.environment.listener.BundleListener;

import app.device.CarrierUtility;

import app.util.DebugLog;

import app.util.AlarmScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import greeting.GreetingModule;

import dock.DockAvailability;

import settings.AppPreferences;
import settings.DataChangeListener;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;

/**
 * 通知を読み上げる話題プランナ.
 */
public class NotificationCallerPlanner extends AbstractPlannerWithActiveTrigger
		implements BundleListener, DataChangeListener {

	private static final String LOGTAG = "NotificationCallerPlanner";
	private static final String ACTION_ON_TIME = "jp.co.welrirel.android.emopar.planner.notification.ACTION_ON_TIME";
	/**
	 * Package names whose notifications count as mail; matching uses exact equality with the
	 * bundle's package name.
	 */
	private static List mailPackages = new ArrayList();

	private NotificationAlarmReceiver alarm;
	/**
	 * Set when a greeting between Morning and ReturnHome begins with no alarm pending; a later
	 * None greeting re-registers the listener only while this is true.
	 */
	private boolean readyForGreeting = false;

	static {
		mailPackages.add("com.google.android.gm"); // gmail
		mailPackages.add("com.android.email");
		mailPackages.add("com.android.mms");  // sms
		mailPackages.add("jp.co.nttdocomo.carriermail"); // docomo
		mailPackages.add("com.kddi.android.cmail");      // au
		mailPackages.add("com.kddi.android.email");      // au mail
		mailPackages.add("com.kddi.android.auemail");    // au mail
		mailPackages.add("jp.softbank.mb.mail"); // softbank
		mailPackages.add("jp.naver.line.android");
		mailPackages.add("com.nttdocomo.android.msg");		// for docomo sms
		mailPackages.add("jp.softbank.mb.plusmessage");	// for softbank sms
		mailPackages.add("jp.co.rakuten.mobile.rcs");	// rakuten
	}

	/**
	 * Only logs. The secure setting holds colon-separated listener component names, and access
	 * counts as on when any entry starts with this app's package name.
	 */
	private void logNotificationAccess() {
		String notisetStr = Settings.Secure.getString(getAppContext().getContentResolver(),
				"enabled_notification_listeners");
		boolean isEnable = false;

		if(notisetStr != null && !notisetStr.equals("")) {
			String array[] = notisetStr.split(":");
			for (String s : array) {
				if (s.startsWith(getAppContext().getPackageName())) {
					isEnable = true;
					break;
				}
			}
		}
		if (isEnable) {
			DebugLog.debugLog(LOGTAG, "notification access setting is ON.");
		} else {
			DebugLog.debugLog(LOGTAG, "notification access setting is OFF!");
		}
		return;
	}

	/**
	 * Each mail package is resolved to its label once. A package that cannot be found is not
	 * remembered, so it is looked up again if it recurs. Labels are deduplicated in a HashSet, so
	 * their order is not fixed: mail from apps labelled A, A and B appends "Aの通知、Bの通知" in either
	 * order and returns true.
	 */
	private boolean appendAppNames(ArrayList noticeList, StringBuilder sb) {

		PackageManager pm = getAppContext().getPackageManager();
		HashSet packList = new HashSet();
		HashSet appNameSet = new HashSet<String>();

		Iterator it = noticeList.iterator();
		while (it.hasNext()) {
			Bundle bundle = (Bundle)it.next();
			if (isMailNotification(bundle) ) {
				String packageName = bundle.getString("key_package_name");

				if (!packList.contains(packageName)) {
					String appName;
					try {
						// パッケージ名からApplicationInfoを取得してラベルを取得
						ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
						appName = applicationInfo.loadLabel(pm).toString();
					}
					// パッケージ名が見つからない場合
					catch( PackageManager.NameNotFoundException e ) {
						DebugLog.debugLog(LOGTAG,"Package:" + packageName + ", Name not found.");
						continue;
					}
					packList.add(packageName);
					appNameSet.add(appName);
					DebugLog.debugLog(LOGTAG,"AppNameSet.put() AppName:"+appName);
				}
			}
		}
		it = appNameSet.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			if (!"".equals(sb.toString())) {
				sb.append("、");
			}
			sb.append(s);
			sb.append("の通知");
		}

		return !appNameSet.isEmpty();
	}

	/**
	 * Appends 不在着信 at most once, on the first missed call found, with a separator if sb already
	 * has text.
	 */
	private boolean appendMissedCallNotice(ArrayList noticeList, StringBuilder sb) {
		Iterator iterator = noticeList.iterator();
		while (iterator.hasNext()) {
			Bundle bundle = (Bundle)iterator.next();
			if (isMissedCallNotification(bundle)) {
				if (!"".equals(sb.toString())) {
					sb.append("、");
				}
				sb.append("不在着信");
				return true;
			}
		}
		return false;
	}

	private String getPhonePackage() {
		 if ( CarrierUtility.getCarrier().equals(CarrierUtility.Carrier.DOCOMO) ) {
			 return "com.android.dialer";
		 } else {
			 return "com.android.dialer";
		 }
	}

	/**
	 * 通知内容から不在着信だったかどうか判定します。
	 *
	 * @param bundle 通知内容
	 * @return 不在着信ならtrueを返します。
	 */
	private boolean isMissedCallNotification(Bundle bundle) {
		return (isPhonePackageNotification(bundle) && hasMissedCallTitle(bundle));
	}

	/**
	 * 通知のタイトルから不在着信かどうか判定します。
	 *
	 * @param bundle 通知内容
	 * @return true:不在着信, false:その他の通知
	 */
	private boolean hasMissedCallTitle(Bundle bundle) {
		CarrierUtility.getCarrier().equals(CarrierUtility.Carrier.DOCOMO);

		String title = bundle.getString("key_title");
		return containsMissedCallText(title);
	}

	/**
	 * 通知内容がphoneアプリが発行したものかどうか判定します。
	 *
	 * @param bundle 通知内容
	 */
	private boolean isPhonePackageNotification(Bundle bundle) {
		// A missing package name throws NullPointerException here, which yields false.
		try {
			String phonePackage = getPhonePackage();
			if (bundle.getString("key_package_name").equals(phonePackage)) {
				return true;
			}
		} catch (NullPointerException e) {
			// ignore
		}
		return false;
	}

	/**
	 * titleに、不在着信のテキストが含まれてるかをチェックします。
	 * @param title 通知のタイトル
	 * @return 含まれていればtrue
	 */
	private boolean containsMissedCallText(String title) {
		// A null title yields false through the caught exception; the English phrase is matched
		// case-insensitively, the Japanese one exactly.
		try {
			if (title.contains("不在着信") || title.toLowerCase().contains("missed call"))
				return true;
		} catch (NullPointerException e) {
			// ignored
		}
		return false;
	}

	private boolean isPosted(Bundle bundle) {
		// getBoolean gives false for an absent key, so such entries are treated as removed.
		return bundle.getBoolean("key_is_posted");
	}

	private boolean isMailNotification(Bundle bundle) {
		String packageName = bundle.getString("key_package_name");
		return (mailPackages.contains(packageName));
	}

	private void registerNotificationListener() {
		DebugLog.debugLog(LOGTAG,"register NotificationCallerListener");
		getDispatcher().registerListener(this, new Handler());
	}

	/**
	 * The alarm receiver must exist before the listener is registered, because onBundleReceived
	 * calls it.
	 */
	private void startNotificationWatch() {
		DebugLog.debugLog(LOGTAG,"startPlanner");
		alarm = new NotificationAlarmReceiver();
		alarm.registerReceiver();
		AppPreferences.getInstance().addListener("GreetingDataKey", this);
		registerNotificationListener();
		logNotificationAccess();
	}

	private void stopNotificationWatch() {
		DebugLog.debugLog(LOGTAG,"stopPlanner");
		unregisterNotificationListener();
		AppPreferences.getInstance().removeListener("GreetingDataKey", this);
		alarm.unregisterReceiver();
		// Late onDataChanged or onBundleReceived calls then hit no-op methods instead of the
		// unregistered receiver.
		alarm = new NoOpAlarmReceiver();
	}

	private void unregisterNotificationListener() {
		DebugLog.debugLog(LOGTAG,"UNregister NotificationCallerListener");
		getDispatcher().unregisterListener(this);
	}

	private void notifySpeakTrigger() {
		// 優先度 HIGH で通知
		setPriorityWithValue(SpeechPriority.HIGH, 75);
		DebugLog.debugLog(LOGTAG,"setPriority: HIGH");
		// The priority stays HIGH even without a dock; the delayed call runs on the looper of the
		// thread that created the Handler.
		if(DockAvailability.isConnected(getAppContext())) {
			Handler handler = new Handler();
			handler.postDelayed(this::notifySpeakCandidate, 1000);
			DebugLog.debugLog(LOGTAG,"notifySpeakTrigger.");
		}
	}

	/*
	 * (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#getAgentName()
	 */
	@Override
	public String getAgentName() {
		return "NotificationCaller";
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		startNotificationWatch();
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onReset()
	 */
	@Override
	public void onReset() {
		stopNotificationWatch();
		super.onReset();
	}

	/**
	 * あいさつモジュールの状態変化を監視します。
	 * @param key 変更のあったkey
	 */
	@Override
	public void onDataChanged(String key) {
		final int none = GreetingModule.GreetingType.None.getValue();
		final int morning = GreetingModule.GreetingType.Morning.getValue();
		final int returnHome = GreetingModule.GreetingType.ReturnHome.getValue();
		final int beforeSleepSpeaked = GreetingModule.GreetingType.BeforeSleepSpeaked.getValue();

		// Types are compared by int value, so the middle branch accepts any value from Morning
		// through ReturnHome inclusive.
		if ("GreetingDataKey".equals(key)) {
			int greetingType =
					AppPreferences.getInstance().getInt(key);

			// 寝たらアラームをキャンセルし通知を拾わないようにする
			if (greetingType == beforeSleepSpeaked) {
				DebugLog.debugLog(LOGTAG,"Emopar fell asleep.");
				unregisterNotificationListener();
				alarm.cancelAlarm();
				readyForGreeting = false;
				setPriority(SpeechPriority.INVISIBLE);

			} else if ( (alarm.isAlarmSet() == false) &&
					(morning <= greetingType) && (greetingType <= returnHome) ) {
				// アラームがセットされていないときだけにする
				readyForGreeting = true;
				DebugLog.debugLog(LOGTAG,"Emopar is ready for greeting.");
			} else if (greetingType == none && readyForGreeting) {
				// あいさつモジュールが終了したら通知を拾うようにする
				DebugLog.debugLog(LOGTAG,"Emopar has started.");
				registerNotificationListener();
				readyForGreeting = false;
			}
		}
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onProgress(int)
	 */
	@Override
	public void onProgress(int progress) {
		// Returning to INVISIBLE lets onBundleReceived arm a new alarm for the next notification.
		setPriority(SpeechPriority.INVISIBLE);
		DebugLog.logVerbose(LOGTAG,"onOutputError(" + progress + "), setPriority: INVISIBLE");
	}

	/* (非 Javadoc)
	 * @see app.model.AbstractSpeechAgent#onMessage(app.model.OutputType)
	 */
	@Override
	public void onMessage(OutputType type) {
		setPriority(SpeechPriority.INVISIBLE);
		DebugLog.logVerbose(LOGTAG,"onSelected(), setPriority: INVISIBLE");
	}

	@Override
	public void onBundleReceived(Bundle bundle) {
		DebugLog.debugLog(LOGTAG,"onNotificationChanged()");
		ArrayList notifyList = (ArrayList) bundle.get("key_notifications_list");
		if (notifyList == null) {
			return;
		}

		// Copied so removing the first entry leaves the bundle's own list untouched.
		ArrayList noticeList = new ArrayList(notifyList);
		if (!noticeList.isEmpty()) {
			// 今回の通知はリストの先頭に来る
			int top = 0;
			Bundle mNotification = (Bundle)noticeList.get(top);
			String packageName = mNotification.getString("key_package_name");
			DebugLog.debugLog(LOGTAG,"Now "
					+ (isPosted(mNotification) ? "POSTED" : "REMOVED")
					+ " package:" + packageName);

			// 対象パッケージからの通知なら、
			// 時間経過を待ってから(ALARMが鳴るタイミングで)ON_SPEAK_TRIGGER呼び出し
			if ((isMailNotification(mNotification) || isMissedCallNotification(mNotification))
					&& isPosted(mNotification)
					&& (alarm.isAlarmSet() == false)
					&& (getPriority() == SpeechPriority.INVISIBLE)) {
				// 最初の通知時間をセット
				alarm.setAlarm();
			}

			// 今回通知を取り除いて、残りの通知から文字列を作成
			noticeList.remove(top);
			StringBuilder sb = new StringBuilder();
			boolean hasNotification = appendAppNames(noticeList, sb);
			hasNotification |= appendMissedCallNotice(noticeList, sb);
			AppPreferences.getInstance().putString("KeyNotificationOfEachApp", sb.toString());
			DebugLog.logVerbose(LOGTAG, sb.toString());

			if (!hasNotification){
				alarm.cancelAlarm();
			}

			// アラーム時間
			long alarmTime = alarm.getAlarmTime();
			// 0 means no alarm is pending, because cancelAlarm and onReceive reset it.
			if (alarmTime != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
				DebugLog.debugLog(LOGTAG,"waiting: " +
						sdf.format(new Date(alarmTime)));
			}

		}
	}

	/**
	 * 通知プランナのアラームを管理するレシーバー
	 */
	private class NotificationAlarmReceiver extends BroadcastReceiver {

		private Context context = getAppContext();
		private AlarmManager alarmManager =
				(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		private PendingIntent pendingIntent = null;
		private long lastAlarmTime = 0;

		/**
		 * The deadline is five minutes from now and is also kept for getAlarmTime, so 10:02:30
		 * gives 10:07:30.
		 */
		private long computeNextAlarmTime() {
			final int TIME_MINUTES_TO_WAIT = 5;
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, TIME_MINUTES_TO_WAIT);
			DebugLog.debugLog(LOGTAG,"next ALARM: " +
										 new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(calendar.getTime()));
			lastAlarmTime = calendar.getTimeInMillis();
			return calendar.getTimeInMillis();
		}

		/**
		 * 通知プランナのアラームを解除します。
		 */
		public void cancelAlarm() {
			if (null == pendingIntent)
				return;
			DebugLog.logVerbose(LOGTAG, "ALARM canceled.");
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
			lastAlarmTime = 0;
		}

		/**
		 * 最後にセットしたアラームの時間を返します。
		 * @return 最後にセットしたアラームの時間
		 */
		public long getAlarmTime() {
			return lastAlarmTime;
		}

		/**
		 * アラームがセットされているかどうか判定します。
		 */
		public boolean isAlarmSet() {
			return (null != pendingIntent);
		}

		/**
		 * ブロードキャストを受け取るレシーバーを登録します。
		 */
		public void registerReceiver() {
			IntentFilter filter = new IntentFilter(ACTION_ON_TIME);
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		}

		/**
		 * 通知プランナのアラームをセットします。
		 */
		public void setAlarm() {
			// Cancelling first keeps a single pending broadcast; RTC_WAKEUP lets the alarm wake
			// the device.
			cancelAlarm();
			final long timeMillis = computeNextAlarmTime();
			if (timeMillis > 0) {
				DebugLog.logVerbose(LOGTAG, "ALARM set.");
				pendingIntent = PendingIntent.getBroadcast(
						context,
						0,
						new Intent(ACTION_ON_TIME),
						PendingIntent.FLAG_IMMUTABLE);
				AlarmScheduler.scheduleAt(
						alarmManager,
						AlarmManager.RTC_WAKEUP,
						timeMillis,
						pendingIntent);
			}
		}

		/**
		 * ブロードキャストを受け取るレシーバーを解除します。
		 */
		public void unregisterReceiver() {
			cancelAlarm();
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DebugLog.debugLog(LOGTAG, "ALARM on time.");
			notifySpeakTrigger();
			// Clearing the intent makes isAlarmSet false, so the next posted notification can arm
			// a new alarm.
			pendingIntent = null;
			lastAlarmTime = 0;
		}
	}

	/**
	 * アラームを使用しない拡張クラスです。
	 */
	private class NoOpAlarmReceiver extends NotificationAlarmReceiver {

		@Override
		public void cancelAlarm() {}

		@Override
		public long getAlarmTime() {
			// Returning 0 and false means callers never log a wait or treat an alarm as pending
			// after onReset.
			return 0;
		}

		@Override
		public boolean isAlarmSet() {
			return false;
		}

		/**
		 * ブロードキャストを受け取るレシーバーを登録します。
		 */
		@Override
		public void registerReceiver() {
		}


		/**
		 * 通知プランナのアラームをセットします。
		 */
		@Override
		public void setAlarm() {
		}

		/**
		 * ブロードキャストを受け取るレシーバーを解除します。
		 */
		@Override
		public void unregisterReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
