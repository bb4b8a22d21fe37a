/*
 * Supplies alarm-related variables: whether an alarm is set within the coming day, the alarm time
 * as a whole and as hour, minute and AM/PM parts, and the recommended alarm type. Each variable is
 * filled on demand by loadVariable. It reads the next alarm and the day status from
 * DayStatusChecker, unless a positive debug type in AppPreferences swaps in the debug alarm type
 * and the debug alarm time.
 */
package app.collector;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.db.DayStatusChecker;
import jp.co.welrirel.android.systemwrapper.EditionUtility;
import settings.AppPreferences;

/**
 * アラーム情報
 */
class AlarmCollector extends AbstractDataCollector {

	/**
	 * Used for the DayStatusChecker calls and for the edition check that picks the AM/PM locale.
	 */
	private Context context;

	AlarmCollector(Context context) {
		this.context = context;

		addVariable(ValueType.Number, "RecommendAlarm");
		addVariable(ValueType.String, "Alarm_TIME");
		addVariable(ValueType.String, "Alarm_HOUR");
		addVariable(ValueType.String, "Alarm_MINUTE");
		addVariable(ValueType.String, "Alarm_AMPM");
		addVariable(ValueType.Boolean, "IsNoAlarm");
	}

	@Override
	void loadVariable(String key, String... options) {
		Calendar calendar;
		Date date;

		// 目覚ましをセットしているか。
		if (key.equals("IsNoAlarm")) {
			// IsNoAlarm always uses the real alarm time, never the debug one.
			long alarm = getAlarmTime(false);
			if (alarm == -1) {
				putBoolean("IsNoAlarm", true);
			} else {
				Calendar alarmCalendar = Calendar.getInstance();
				Calendar nowCalendar = Calendar.getInstance();
				long nowTime = System.currentTimeMillis();

				alarmCalendar.setTimeInMillis(alarm);
				// Both calendars are cut to local midnight, so the difference counts calendar days
				// rather than elapsed hours. For example, an alarm tomorrow at 00:10 checked today
				// at 23:50 gives 1, not 0.
				alarmCalendar.set(Calendar.HOUR_OF_DAY, 0);
				alarmCalendar.set(Calendar.MINUTE, 0);
				alarmCalendar.set(Calendar.SECOND, 0);
				alarmCalendar.set(Calendar.MILLISECOND, 0);

				nowCalendar.setTimeInMillis(nowTime);
				nowCalendar.set(Calendar.HOUR_OF_DAY, 0);
				nowCalendar.set(Calendar.MINUTE, 0);
				nowCalendar.set(Calendar.SECOND, 0);
				nowCalendar.set(Calendar.MILLISECOND, 0);

				// Rounding absorbs days of 23 or 25 hours around a daylight-saving change: 23 h /
				// 24 h ≈ 0.96 rounds to 1. A past alarm gives a negative count, which is also at
				// most 1, so it reports false like an alarm within two days.
				long diffDays = Math.round((double) (alarmCalendar.getTimeInMillis() - nowCalendar.getTimeInMillis())
						/ TimeUnit.DAYS.toMillis(1));
				// 直近2日以内のアラームセットかどうか。
				putBoolean("IsNoAlarm", !(diffDays <= 1));
			}
		} else {
			int alarmType = DayStatusChecker.getStatus(context);

			boolean isDebug = false;
			// A positive debug type overrides the real status and also makes every time lookup
			// below use the debug alarm time.
			int type = AppPreferences.getInstance().getInt("DebugKeyAlarmType");
			if (type > 0) {
				alarmType = type;
				isDebug = true;
			}

			// 設定に基づく許可がおりている場合のみ、睡眠時としてアラームを読み上げる。
			if (alarmType == 4) {
				if (!AppPreferences.getInstance().getBoolean("AlarmSpeakSleep")) {
					// Type 0 then goes out as RecommendAlarm and lets the time variables read the
					// alarm normally.
					alarmType = 0;
				}
			}

			// 種別が1の場合またはアラームが無い場合のデフォルト値
			String alarmTime = "OFF";
			String alarmHour = "--";
			String alarmMinute = "--";
			String alarmAmPm = "";

			switch (key) {
				case "Alarm_TIME":
					if (alarmType != 1) {
						long alarm = getAlarmTime(isDebug);
						if (alarm != -1) {
							date = new Date();
							date.setTime(alarm);
							// Uses 24-hour form, e.g. 07:05 for 7:05 AM.
							alarmTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
						}
					}
					this.putString("Alarm_TIME", alarmTime);
					break;

				case "Alarm_HOUR":
					if (alarmType != 1) {
						long alarm = getAlarmTime(isDebug);
						if (alarm != -1) {
							calendar = Calendar.getInstance();
							calendar.setTimeInMillis(alarm);
							// 12時間形式で表されることとする。
							alarmHour = Integer.toString(calendar.get(Calendar.HOUR));
						}
					}
					this.putString("Alarm_HOUR", alarmHour);
					break;

				case "Alarm_MINUTE":
					if (alarmType != 1) {
						long alarm = getAlarmTime(isDebug);
						if (alarm != -1) {
							calendar = Calendar.getInstance();
							calendar.setTimeInMillis(alarm);
							// 取得した値をそのまま返す。
							alarmMinute = Integer.toString(calendar.get(Calendar.MINUTE));
						}
					}
					this.putString("Alarm_MINUTE", alarmMinute);
					break;

				case "Alarm_AMPM":
					if (alarmType != 1) {
						long alarm = getAlarmTime(isDebug);
						if (alarm != -1) {
							Locale locale;
							// Overseas editions use Chinese markers when the device language is zh
							// and English markers otherwise; other editions always use Japanese.
							if (EditionUtility.isOverseaEdition(context)) {
								String lang = Locale.getDefault().getLanguage();
								if (lang.equals("zh")) {
									locale = Locale.CHINA;
								} else {
									locale = Locale.ENGLISH;
								}
							} else {
								locale = Locale.JAPAN;
							}
							DateFormat format = new SimpleDateFormat("a", locale);
							calendar = Calendar.getInstance();
							calendar.setTimeInMillis(alarm);
							alarmAmPm = format.format(calendar.getTime());
						}
					}
					this.putString("Alarm_AMPM", alarmAmPm);
					break;

				case "RecommendAlarm":
					// Reports the type after the debug override and the sleep-speech check.
					this.putNumber("RecommendAlarm", (float) alarmType);
					break;

				default:
					break;
			}
		}
	}

	/*
	 * 目覚ましに設定されている時間を返す<br>
	 * 設定されていない場合は、-1を返す。
	 * @param isDebug デバッグ設定の時刻を使う場合はtrue
	 */
	private long getAlarmTime(boolean isDebug) {
		// The debug path returns the stored preference unchanged, and callers apply the same -1
		// no-alarm check to it.
		if (isDebug) {
			return AppPreferences.getInstance().getLong("DebugKeyAlarmTime");
		} else {
			return DayStatusChecker.getNextAlarmTime(context);
		}
	}
}
