/*
 * Decides each day when the before-sleep greeting becomes speakable, from the sleep habit, the
 * previous day's record, the time the user came home and a 23:00 floor. processEvent toggles:
 * while not enabled, each event goes to enableEvent, which may schedule the next alarm or enable
 * speaking; once enabled, only a BeforeSleepSpeak event closes the day. mSpeakDone stops all
 * further processing, and onEvent saves the speak time, so a new instance on the same day starts
 * as done.
 */
package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;
import app.db.HabitRepository;
import app.util.DebugLog;
import app.util.EmopaLogFile;
import app.util.EventLogger;

import java.util.Calendar;

public class BeforeSleepGreeting extends GreetingModule {
    /**
     * Time the user was last marked at home today, -1 if none; it feeds the 15-minute wait in
     * setAlarmTimes.
     */
    private long mInHomeTime = -1;

    public BeforeSleepGreeting(Context context) {
        super(context);

        final long currentTime = Calendar.getInstance().getTimeInMillis();
        long beforeSleepTime = getSavedSpeakTime(SpeakEvent.BeforeSleepSpeak);
        long inHomeTime = HabitRepository.readTemporaryHabitTime(context, "action_in_home");

        mInHomeTime = isTodayData(currentTime, inHomeTime) ? inHomeTime : -1;
        mSpeakDone = isTodayData(currentTime, beforeSleepTime);

        // Inside the sleep hour the constructor evaluates as if an alarm fired; outside it, it
        // only schedules the next alarm through the Activate path.
        if(isSleepHour(currentTime)){
            processEvent(SpeakEvent.Alarm, currentTime);
        }else{
            // 起動したときなのでActiveに設定
            processEvent(SpeakEvent.Activate, currentTime);
        }
    }

    /**
     * 当日の就寝習慣時刻を求める。習慣が無い場合は前日の実績を用いる。
     */
    private long getSleepTime(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        final int[] slots = HabitExplorer.getTimeSlot(4);
        // Same weekday shift as elsewhere: before the slots[2] hour the previous day's habit is
        // looked up.
        if (calendar.get(Calendar.HOUR_OF_DAY) < slots[2]) {
            calendar.add(Calendar.DATE, -1);
        }
        int dayTypeId = calendar.get(Calendar.DAY_OF_WEEK);

        int exBrainTime = HabitRepository.findClockIndex(mContext, 4, dayTypeId);
        long alarmTime;
        if(exBrainTime != -1){
            alarmTime = HabitExplorer.previousSlotTime(exBrainTime, currentTime);
        }else {
            // 昨日で設定
            alarmTime = calcLastDayTime(4);
            DebugLog.debugLog(mLogTag, "[BeforeSleep]getLastDaySleepTime:"+alarmTime);
        }
        return alarmTime;
    }

    /**
     * Returns 23:00 of the current day, or of the previous day when called before the slots[2]
     * hour, e.g. a call at 01:30 gives 23:00 of the evening before.
     */
    private long getBedtimeLimit(long currentTime){
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        long limit = calendar.getTimeInMillis();

        final int[] slots = HabitExplorer.getTimeSlot(4);
        if (hour < slots[2]) {
            limit = limit - 86400000L;
        }
        return limit;
    }

    private boolean isSleepHour(long currentTime){
        return HabitExplorer.isInRangeFrom(currentTime, 23,0);
    }

    /**
     * True once the current time is past 15 minutes before the next slots[2]:slots[3] boundary; if
     * that were 05:00, a call at 22:00 compares against 04:45 next day (false) and one at 04:50
     * against 04:45 today (true).
     */
    private boolean isOverSleepEnd( long currentTime){
        final int[] slots = HabitExplorer.getTimeSlot(4);
        // 対象の時間帯を求める
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // 現在が早朝の区切り時刻以降の場合は、終了時刻は翌日になる。
        if (hour >= slots[2]) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.HOUR_OF_DAY, slots[2]);
        calendar.set(Calendar.MINUTE, slots[3]);
        long sleepEndTime = calendar.getTimeInMillis() - 900000L;
        if(sleepEndTime < currentTime){
            return true;
        }else {
            return false;
        }
    }

    /**
     * イベントから有効かどうか
     */
    private void processEvent(SpeakEvent event, long currentTime){
        // 既にスピーク済みの場合
        if (mSpeakDone) {
            DebugLog.debugLog(mLogTag, "[BeforeSleep] end speak");
            return;
        }

        // Being enabled routes the event to disableEvent, which acts only on BeforeSleepSpeak, so
        // other events leave the module enabled.
        if (mEnableSpeak) {
            disableEvent(event, currentTime);
        } else {
            enableEvent(event, currentTime);
        }
    }

    /**
     * アラーム設定と有効・無効の設定
     */
    private void setAlarmTimes(long currentTime){
        // Past the end of the sleep window, speaking is enabled at once with no alarm.
        if(isOverSleepEnd( currentTime)){
            // 睡眠時間帯の終了15分前を過ぎた場合
            mEnableSpeak = true;
            EventLogger.logMessage("[Habit] Before sleep");
            EmopaLogFile.logOneValue(9);
            DebugLog.debugLog(mLogTag, "[BeforeSleep]setEnableSpeak overSleepEndTime");
            return;
        }
        // 就寝を取得する
        final long sleepTime = getSleepTime(currentTime);
        if (0 <= sleepTime) {
            // 就寝15分前
            long beforeSleepTime = sleepTime - 900000L;

            // If the time 15 minutes before the habit has already passed, the method falls through
            // to the in-home check instead of scheduling.
            if (currentTime < beforeSleepTime) {
                // 15分前より前の場合アラームにセット
                mNextAlarmTime = beforeSleepTime;
                DebugLog.debugLog(mLogTag, "[BeforeSleep]setAlarm enable summary mNextAlarm :" + this.mNextAlarmTime);
                return;
            }
        }
        // 就寝時間にない場合は、自宅に戻った時間から15分たってなければその15分後にアラーム
        if (0 < mInHomeTime) {
            long diffTime = currentTime - mInHomeTime;
            // Example: home at 22:10 and a call at 22:20 sets the alarm for 22:25.
            if (diffTime < 900000L) {
                // ホーム時間から15分を設定
                mNextAlarmTime = mInHomeTime + 900000L;
                DebugLog.debugLog(mLogTag, "[BeforeSleep]setAlarm mOutHomeTime mNextAlarm :" + mNextAlarmTime);
                return;
            }
        }

        // 有効に設定する
        mEnableSpeak = true;
        EventLogger.logMessage("[Habit] Before sleep");
        EmopaLogFile.logOneValue(9);
        DebugLog.debugLog(mLogTag, "[BeforeSleep]setEnableSpeak out home over 1hour");
    }

    /**
     * 有効設定の時
     */
    private void enableEvent(SpeakEvent event, long currentTime) {
        // Activate only schedules an alarm; speaking is enabled only through setAlarmTimes.
        if (event == SpeakEvent.Activate) {
            final long sleepTime = getSleepTime(currentTime);
            // 就寝時間がある場合はその15分前
            long bedtimeLimit;
            if (0 <= sleepTime) {
                mNextAlarmTime = sleepTime - 900000L;
                DebugLog.debugLog(mLogTag, "[BeforeSleep]toEnable enable summary setAlarm:" + mNextAlarmTime);
                // 23時より前なら23時に合わせる
                bedtimeLimit = getBedtimeLimit(currentTime);
                // Example: a sleep habit of 22:00 gives 21:45, which is raised to 23:00.
                if (mNextAlarmTime < bedtimeLimit) {
                    mNextAlarmTime = bedtimeLimit;
                }
            }
            else {
                // 就寝時間が分からない場合は23時にアラーム
                mNextAlarmTime = getBedtimeLimit(currentTime);
                DebugLog.debugLog(mLogTag, "[BeforeSleep]toEnable not't summary setAlarm:" + mNextAlarmTime);
            }

            // When the alarm time is already past, setAlarmTimes runs now only inside the sleep
            // hour; otherwise this pass does nothing more.
            if (mNextAlarmTime <= currentTime) {
                // アラーム時刻を過ぎていて就寝時間帯ならすぐに設定する
                if (isSleepHour(currentTime)) {
                    setAlarmTimes(currentTime);
                }
            }
        } else if (event == SpeakEvent.Alarm) {
            // 就寝時間帯ならアラーム設定
            if(isSleepHour(currentTime)){
                setAlarmTimes(currentTime);
            }
        }
    }

    /**
     * 無効設定の時
     */
    private void disableEvent(SpeakEvent event, long currentTime){
        // Only BeforeSleepSpeak changes state; it ends the day and clears the alarm.
        if (event == SpeakEvent.BeforeSleepSpeak) {
            mSpeakDone = true;
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public GreetingType getType(){
        return GreetingType.BeforeSleep;
    }

    @Override
    public void onAlarm(long currentTime) {
        processEvent(SpeakEvent.Alarm, currentTime);
    }

    @Override
    public void reset() {
        super.reset();
        mInHomeTime = -1;
        // Writing -1 makes the saved speak time fail isTodayData on the next construction.
        saveSpeakTime(SpeakEvent.BeforeSleepSpeak, -1);
    }


    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        // processEvent runs first; when not yet enabled it goes to enableEvent, which ignores
        // BeforeSleepSpeak, so the lines below still save the time and mark the greeting done.
        processEvent(event, currentTime);
        // 固有処理
        if (event == SpeakEvent.BeforeSleepSpeak) {
            saveSpeakTime(event, currentTime);
            disableEvent(event, currentTime);
        }
    }

    @Override
    public void onActivate(long currentTime) {
        processEvent(SpeakEvent.Activate, currentTime);
    }

    @Override
    public void onOutHome(long currentTime, boolean isActive) {
        if (isActive) {
            // Only a true flag records the time; a false flag changes nothing.
            mInHomeTime = currentTime;
        }
    }
}
