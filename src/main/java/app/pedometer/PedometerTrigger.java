/*
 * Turns step and stop events from a sensor hub into location-trigger events, and adjusts the
 * step-detection rate from how far the latest location fix is from known homes, places and an
 * office. The hub listeners hand off in a cycle: status or step detection arms stop detection, and
 * a stop re-arms status detection. The stop listener also schedules a ten-minute alarm. When that
 * alarm fires, the trigger waits for a fix more than 300 m from the previous one and then re-arms
 * stop detection. Separately, each fix away from known places schedules a one-hour alarm, and any
 * step or stop event cancels it.
 */
package app.pedometer;

import app.db.HomesDao;

import app.util.EmopaLogFile;
import app.util.EventLogger;
import app.util.SpeechAlert;

import app.device2.Logger2;
import app.device2.CatcherManager;
import app.device2.VellaNixPowerManager;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.welrirel.android.environment.catcher.location.LocationTrigger;

public class PedometerTrigger extends LocationTrigger
{
	private long sampleInterval;
	/**
	 * Set only by the stop-time alarm. Cleared by any hub callback, or by the next location fix
	 * that has a previous fix to compare against.
	 */
	private boolean stopCorrectionPending;
	private VellaNixPowerManager vellaNix;
	private AlarmScheduler alarmScheduler;
	private VellaNixCallback stepListener;
	private VellaNixCallback stopTimeListener;
	private VellaNixCallback statusListener;
	private String[] sensorLabels = {"Status", "Step", "Stop"};
	/**
	 * Maps a boxed listener type to Boolean. A type counts as registered only after the hub
	 * returned 0. A missing key reads as unregistered.
	 */
	private Map registeredListeners = new HashMap();
	/**
	 * The previous fix, kept so a pending stop-time correction can measure how far the device has
	 * moved since.
	 */
	private Location lastLocation;

	public PedometerTrigger(Context context, TriggerCallback callback,
		CatcherManager catcherManager, int triggerType)
	{
		super(context, callback, catcherManager, triggerType);
		lastLocation = null;
		alarmScheduler = new AlarmScheduler(context);
		vellaNix = VellaNixPowerManager.getInstance(context);
		// Without a sensor hub no listeners are built; onStart and onStop then
		// return early.
		if(vellaNix == null) return;
		// On a step, status detection is swapped for stop detection at rate 300 and any pending
		// correction is dropped. Both alarms are cancelled because movement has now been reported.
		stepListener = new VellaNixCallback()
		{
			@Override
			public void onVellaNixChanged(VellaNixReading reading)
			{
				Logger2.debug("PedometerTrigger", (new StringBuilder()).append("onVellaNixChanged(StepDetection, ").append( reading.getValue() ).append( ")").toString());
				EventLogger.logMessage((new StringBuilder()).append("SH_STEP, ").append( reading.getValue() ).toString());
				EmopaLogFile.logEvent(5, 0, -1, -1D);
				SpeechAlert.speak("センサーハブからの通知です。 種別はSTEPです。");
				unregisterVellaNixListener(0);
				registerVellaNixListener(2, 300L);
				stopCorrectionPending = false;
				trigger(1, (new StringBuilder()).append("Step:").append( reading.getValue() ).toString());
				alarmScheduler.cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime");
				alarmScheduler.cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
			}
		};
		// On a stop, stop detection is swapped back for status detection and the no-interrupt
		// alarm is dropped. A fresh stop-time alarm is then armed.
		stopTimeListener = new VellaNixCallback()
		{
			@Override
			public void onVellaNixChanged(VellaNixReading reading)
			{
				Logger2.debug("PedometerTrigger", (new StringBuilder()).append("onVellaNixChanged(StopTime, ").append( reading.getValue() ).append( ")").toString());
				EventLogger.logMessage((new StringBuilder()).append("SH_STOPTIME, ").append( reading.getValue() ).toString());
				EmopaLogFile.logEvent(6, 0, -1, -1D);
				SpeechAlert.speak("センサーハブからの通知です。 種別はSTOPです。");
				unregisterVellaNixListener(2);
				registerVellaNixListener(0, 0L);
				stopCorrectionPending = false;
				alarmScheduler.cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
				trigger(1, (new StringBuilder()).append("Stop:").append( reading.getValue() ).toString());
				// 600000 ms is ten minutes. If no step cancels it first, AlarmScheduler.onReceive
				// sets stopCorrectionPending.
				alarmScheduler.scheduleAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime", System.currentTimeMillis() + 600000L);
			}
		};
		// Does the same hand-off as stepListener (status off, stop detection on at 300, alarms
		// cancelled) but logs nothing and fires no trigger.
		statusListener = new VellaNixCallback()
		{
			@Override
			public void onVellaNixChanged(VellaNixReading reading)
			{
				unregisterVellaNixListener(0);
				registerVellaNixListener(2, 300L);
				stopCorrectionPending = false;
				alarmScheduler.cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime");
				alarmScheduler.cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
			}
		};
	}

	/**
	 * Picks the step rate for a fix. 21 applies only while stop detection is off and the home or
	 * place distance is 100..300 m; under 100 m gives 100; an office distance of 125..250 m gives
	 * 125; anything else gives 300. Negative distances match no range. Example: with stop off and
	 * home at 150 m the result is 21. With stop on, home at 150 m, place at 1000 m and office at
	 * 200 m, the result is 125.
	 */
	private long computeSampleInterval(Location location)
	{
		float f = HomesDao.getConfirmedHomeDistance(getContext(), location);
		float f1 = HomesDao.getSpeakablePlaceDistance(getContext(), location);
		boolean flag = isListenerRegistered(2);
		if(!flag)
		{
			Logger2.debug("PedometerTrigger" , (new StringBuilder()).append("stoptime is not regsiterd. check home distance ").append(f).append(". now steps ").append(sampleInterval).toString());
			if(100F <= f && f <= 300F)
				return 21;
			if(100F <= f1 && f1 <= 300F)
				return 21;
		}
		if(0.0F <= f && f < 100F)
			return 100;
		if(0.0F <= f1 && f1 < 100F)
			return 100;
		float f2 = HomesDao.getOfficeDistance(getContext(), location);
		if(125F <= f2 && f2 <= 250F)
			return 125;
		return 300;
	}

	private boolean isListenerRegistered(int type)
	{
		// The int is boxed to Integer, so it matches keys stored with Integer.valueOf. A missing
		// key returns false before the cast runs.
		return registeredListeners.containsKey(type) && ((Boolean)registeredListeners.get(type)).booleanValue();
	}

	private void registerVellaNixListener(int type, long rate)
	{
		// An already-registered type returns here with its old rate kept. To change a rate,
		// unregister first.
		if(isListenerRegistered(type))
		{
			return;
		}
		VellaNixCallback listener;
		if(type == 1)
		{
			listener = stepListener;
			// Kept equal to the step rate so onLocationChanged can tell when it changes. It is
			// zeroed on unregister, and computeSampleInterval never returns 0, so the next update
			// re-registers.
			sampleInterval = rate;
		}
		else if(type == 2)
			listener = stopTimeListener;
		else if(type == 0)
			listener = statusListener;
		else
			return;
		// sensorLabels[type] is in range because only types 0, 1 and 2 get past the checks above.
		Logger2.debug("PedometerTrigger" , "registerVellaNixListener(" + listener + ", " + sensorLabels[type] + ", " + rate + ")");
		// The type is recorded as registered only when the hub returns 0. On failure it stays
		// unregistered, so a later call tries again.
		if(vellaNix.registerListener(listener, type, rate, 0L) == 0)
		{
			registeredListeners.put(Integer.valueOf(type), Boolean.TRUE);
		}
	}

	private void scheduleNoInterruptAlarm(Location location)
	{
		// Near any known place this returns without cancelling, so an alarm set earlier keeps its
		// old time.
		if(HomesDao.isNearAnyPlace(getContext(), location))
			return;
		// 0x36ee80 is 3,600,000 ms, one hour. scheduleAlarm cancels the old alarm first, so each
		// fix away from known places pushes the deadline an hour past that fix.
		long time = System.currentTimeMillis() + 0x36ee80L;
		if(Logger2.isEnabled())
			Logger2.debug("PedometerTrigger", (new StringBuilder()).append("set no-interrupt alarm ").append((new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())).format(new Date(time))).toString());
		alarmScheduler.scheduleAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update", time);
	}

	private void unregisterVellaNixListener(int type)
	{
		if(!isListenerRegistered(type))
		{
			return;
		}
		VellaNixCallback listener;
		if(type == 1)
		{
			listener = stepListener;
			sampleInterval = 0L;
		}
		else if(type == 2)
			listener = stopTimeListener;
		else if(type == 0)
			listener = statusListener;
		else
			return;

		Logger2.debug("PedometerTrigger", (new StringBuilder()).append("unregisterVellaNixListener(").append(listener).append(", ").append(sensorLabels[type]).append(")").toString());
		// The type is marked false only when the hub confirms. If the call fails, the map still
		// shows it as registered.
		if(vellaNix.unregisterListener(listener, type) == 0)
		{
			registeredListeners.put(Integer.valueOf(type), Boolean.FALSE);
		}
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// The no-interrupt alarm is rescheduled before the rate is recomputed. The correction
		// check below still compares against the previous fix, because lastLocation is only
		// replaced at the end.
		scheduleNoInterruptAlarm(location);
		long l = computeSampleInterval(location);
		if(sampleInterval != l)
		{
			// The step listener must be unregistered first, because registerVellaNixListener
			// ignores a type that is already registered.
			unregisterVellaNixListener(1);
			registerVellaNixListener(1, l);
		}
		// after a stop-time correction, re-arm stop detection if the device has moved far enough
		if(stopCorrectionPending)
		{
			if(lastLocation != null)
			{
				// The preset 500 stays when location is null; 500 is over 300, so stop detection
				// is re-armed in that case.
				float af[] = {
					500F, 0.0F, 0.0F
				};
				if(location != null)
					Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), af);
				if(af[0] > 300F)
				{
					Logger2.debug("PedometerTrigger", (new StringBuilder()).append("StopTime correct. re-register stoptime : distance ").append(af[0]).toString());
					EventLogger.logMessage((new StringBuilder()).append("SH_STOPTIME_CORRECT_RE-REGISTER,").append(af[0]).toString());
					registerVellaNixListener(2, 300L);
				}
				stopCorrectionPending = false;
			}
		}
		lastLocation = location;
	}

	@Override
	public void onStart()
	{
		if(vellaNix == null) return;
		alarmScheduler.registerAlarmReceiver();
		// The first step rate comes from the stored flags rather than a fix. It is 100 near a
		// flagged home or speakable place and 300 otherwise; the first location update may then
		// replace it.
		if(HomesDao.isNearHomeWithFlag(getContext()) || HomesDao.isNearSpeakablePlace(getContext()))
			registerVellaNixListener(1, 100L);
		else
			registerVellaNixListener(1, 300L);
		// Status detection starts with rate 0. Stop detection is not registered until a step or
		// status event arrives.
		registerVellaNixListener(0, 0L);
	}

	@Override
	public void onStop() {
		if (vellaNix == null) {
			return;
		}
		unregisterVellaNixListener(1);
		unregisterVellaNixListener(2);
		unregisterVellaNixListener(0);
		// unregisterReceiver throws if the receiver isn't registered, so onStop must
		// follow onStart.
		alarmScheduler.unregisterAlarmReceiver();
	}

	/**
	 * Kept as an inner class so that onReceive can set the outer stopCorrectionPending and call
	 * trigger. One instance is both the alarm scheduler and the receiver for its broadcasts.
	 */
	class AlarmScheduler extends BroadcastReceiver
	{

		private AlarmManager alarmManager;
		private Context context;
		/**
		 * Maps each action string to the PendingIntent currently set for it, so there is at most
		 * one alarm per action.
		 */
		private Map pendingAlarms;

		public void cancelAlarm(String action)
		{
			if(!pendingAlarms.containsKey(action))
			{
				return;
			} else
			{
				alarmManager.cancel((PendingIntent)pendingAlarms.get(action));
				pendingAlarms.remove(action);
				return;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A fired alarm is no longer pending. Removing it makes a later cancelAlarm for the
			// same action do nothing.
			pendingAlarms.remove(action);
			if("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime".equals(action))
			{
				// The stop-time correction supersedes the no-interrupt check, so the hour-long
				// alarm is dropped before the correction is flagged.
				cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
				Logger2.debug("PedometerTrigger", "Alarm fire. StopTime correct.");
				EventLogger.logMessage("SH_STOPTIME_CORRECT");
				EmopaLogFile.logEvent(7, 0, -1, -1D);
				stopCorrectionPending = true;
				trigger(3, "StopCorrect");
			} else
			if("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update".equals(action))
			{
				Logger2.debug("PedometerTrigger", "Alarm fire. Vellanix dont trigger long time");
				EmopaLogFile.logEvent(8, 0, -1, -1D);
				trigger(3, "NoInterrupt");
			}
		}

		public void registerAlarmReceiver()
		{
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime");
			intentfilter.addAction("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
			context.registerReceiver(this, intentfilter, Context.RECEIVER_NOT_EXPORTED);
		}

		public void scheduleAlarm(String action, long time)
		{
			cancelAlarm(action);
			// Every action uses request code 0. The intents differ by action, so each action gets
			// its own PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
			pendingAlarms.put(action, pendingIntent);
			// AlarmManager.RTC: wall-clock time, matching System.currentTimeMillis, and it does not
			// wake the device.
			alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		}

		public void unregisterAlarmReceiver()
		{
			cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_stoptime");
			cancelAlarm("jp.co.welrirel.android.environment.catcher.location.pedometer.action.alarm_update");
			context.unregisterReceiver(this);
		}

		public AlarmScheduler(Context context)
		{
			pendingAlarms = new HashMap();
			this.context = context;
			// "alarm" is the value of Context.ALARM_SERVICE.
			alarmManager = (AlarmManager)this.context.getSystemService("alarm");
		}
	}

}
