/*
 * Decides during the day when the before-going-out greeting may be spoken and when it stops being
 * possible. The constructor restores today's out-of-home time, morning greeting time and whether
 * this greeting already spoke, then runs one alarm pass at once. Each pass checks canSpeak: if it
 * fails, disable closes the greeting for the day; otherwise the active and disable times are
 * computed once by setAlarmTimes and compared with the current time. mActiveTime set to
 * Long.MAX_VALUE marks the times as not yet computed, and disable saves the speak time only the
 * first time it runs.
 */
package greeting;

import android.content.Context;

import app.citycode.DayTypeExplorer;
import app.citycode.HabitExplorer;
import app.db.HabitRepository;
import app.db.HomesDao;
import app.util.DebugLog;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.data.DayType;

public class BeforeGoOutGreeting extends GreetingModule {
    /**
     * -1 means no out-of-home time is known for the current day.
     */
    private long mOutHomeTime = -1;
    private long mMorningGreetingTime = -1;
    private DayTypeExplorer mDayTypeInfo;
    /**
     * Long.MAX_VALUE means setAlarmTimes has not produced times yet, which makes processEvent call
     * it.
     */
    private long mActiveTime = Long.MAX_VALUE;

    public BeforeGoOutGreeting(Context context) {
        super(context);
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        mDayTypeInfo = DayTypeExplorer.getInstance();

        long outHomeTime = HabitRepository.readTemporaryHabitTime(context, "action_out_home");
        long morningGreetingTime = getSavedSpeakTime(SpeakEvent.MorningSpeak);
        long beforeGoOutSpeakTime = getSavedSpeakTime(SpeakEvent.BeforeGoOutSpeak);

        // Values stamped on an earlier day, as judged by isTodayData's shifted day boundary, are
        // dropped so yesterday's events do not drive today's timing.
        mOutHomeTime = isTodayData(currentTime, outHomeTime) ? outHomeTime : -1;
        mMorningGreetingTime = isTodayData(currentTime, morningGreetingTime) ? morningGreetingTime : -1;
        // A saved speak time inside today means the greeting already ran, so every later pass
        // stops in canSpeak.
        mSpeakDone = isTodayData(currentTime, beforeGoOutSpeakTime);

        // Evaluating here makes mNextAlarmTime and mEnableSpeak valid before the first alarm
        // arrives.
        processEvent(SpeakEvent.Alarm, currentTime);
    }

    private void disable(long currentTime) {
        // Saving only on the first disable keeps the earliest stamp, which the constructor reads
        // back to restore mSpeakDone; the time passed in may be mOutHomeTime rather than the
        // current time.
        if (!mSpeakDone) {
            saveSpeakTime(SpeakEvent.BeforeGoOutSpeak, currentTime); //セーブ
        }
        // Once mSpeakDone is set, canSpeak fails on every later pass, so only reset can reopen the
        // greeting.
        mSpeakDone = true;
        mNextAlarmTime = -1;
        mEnableSpeak = false;
        mDisableTime = Long.MAX_VALUE;
        mActiveTime = Long.MAX_VALUE;
    }

    /**
     * 当日の習慣日時を求める。
     */
    private long getHabitAlarmTime(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        // Before the hour in slots[2] the previous calendar day's weekday is used, e.g. if
        // slots[2] were 4, a call at 02:00 on Tuesday looks up Monday's habit.
        final int[] slots = HabitExplorer.getTimeSlot(4);
        if (calendar.get(Calendar.HOUR_OF_DAY) < slots[2]) {
            calendar.add(Calendar.DATE, -1);
        }
        int dayTypeId = calendar.get(Calendar.DAY_OF_WEEK);

        // -1 means no clock index for habit 2 on this weekday, and setAlarmTimes then falls back
        // to its lower priorities.
        int exBrainTime = HabitRepository.findClockIndex(mContext, 2, dayTypeId);
        long alarmTime = -1;
        if(exBrainTime != -1){
            alarmTime = HabitExplorer.previousSlotTime(exBrainTime, currentTime);
        }
        return alarmTime;
    }

    private boolean isOutHomeTimeOver(long currentTime){
        long arriveTime = HabitRepository.getCandidateTime(mContext, 6, currentTime);
        // 会社とわかってた場合終了
        if (0 < arriveTime) {
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]isOutHomeHourOver disable ARRIVE_OFFICE");
            if(mOutHomeTime < 0){
                mOutHomeTime = currentTime;  // 外出時刻が無い場合は、現在時間を記録しておく
            }
            disable(mOutHomeTime);
            return true;
        }
        else if (0 < mOutHomeTime && 1000 * 60 * 60 <= currentTime - mOutHomeTime) {
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]isOutHomeHourOver disable OutHome OverTime");
            disable(mOutHomeTime);
            return true;
        }
        return false;
    }

    /**
     * 呼び出し可能かどうか。
     */
    private boolean canSpeak(){
        if (mSpeakDone) {
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent return:end speak");
            return false;
        }
        // On a holiday day type the greeting never becomes speakable.
        if(DayType.HOLIDAY.equals(mDayTypeInfo.getTodayDayType(mContext))){
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent return:HOLIDAY");
            return false;
        }

        // Speaking is allowed only near home, so a pass made away from home closes the greeting
        // for the day.
        boolean inHome = HomesDao.isNearHomeWithFlag(mContext);
        DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent return:inHome=" + inHome);
        return inHome;
    }

    /**
     * イベントから有効かどうか
     */
    private void processEvent(SpeakEvent event, long currentTime){
        DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent start. CurrentTime:"+currentTime);
        if(!canSpeak()){
            disableEvent(event, currentTime);
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent finish. Not SpeakStatus.");
        }else{
            // Times are computed only once until reset; a MorningSpeak event is the other path
            // that recomputes them.
            if(mActiveTime == Long.MAX_VALUE){
                // イベントが無い場合、時間を計算する
                setAlarmTimes(currentTime);
            }
            // Expiry is tested before activation, so a pass after the window disables rather than
            // enables; when setAlarmTimes found nothing, both times stay Long.MAX_VALUE, neither
            // branch fires and the next pass tries again.
            if(mDisableTime <= currentTime){
                disableEvent(event, currentTime);
                DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent finish. Expire DismissTime:"+mDisableTime);
            }else if(mActiveTime <= currentTime ) {
                // 有効にする
                mEnableSpeak = true;
                // The next alarm becomes the disable time, so the following alarm pass closes the
                // greeting if it has not spoken.
                mNextAlarmTime = mDisableTime;
                DebugLog.debugLog(mLogTag, "[BeforeGoOut]processEvent finish. Enable ActiveTime:"+mActiveTime+
                        " DisMissTime:"+mDisableTime);
            }
        }
    }

    /**
     * アラーム・有効の設定。
     * 優先度：習慣＞前日の外出時刻＞おはようの時刻
     */
    private void setAlarmTimes(long currentTime){
        // 優先度1:習慣が取得できた場合
        // 習慣とれた場合、有効化時刻15分前→完了期限+30分後
        long habitAlarmTime = getHabitAlarmTime(currentTime);
        if (habitAlarmTime != -1) {
            // Example: a habit time of 08:00 gives active 07:45 and disable 08:30.
            mActiveTime = habitAlarmTime - 1000 * 60 * 15;
            mNextAlarmTime = mActiveTime;
            mDisableTime = habitAlarmTime + 1000 * 60 * 30;
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]setAlarmTimes habit active:"+mActiveTime
                +" dismiss:"+mDisableTime);
            return;
        }
        // 優先度2:昨日取得できる場合
        // その時間を有効時刻とする。有効時刻→期限までの間隔は30分
        long lastDayTime = calcLastDayTime(2);
        // The previous day's record for habit 2 is used as the active time itself, with the same
        // 30-minute window.
        if (lastDayTime != -1) {
            mActiveTime = lastDayTime;
            mNextAlarmTime = mActiveTime;
            mDisableTime = mActiveTime + 1000 * 60 * 30;
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]setAlarmTimes lastDay active:"+mActiveTime
                +" dismiss:"+mDisableTime);
            return;
        }
        // 優先度3:おはようアラームが取得できる場合
        // おはようアラーム+30分後に有効時刻とする。
        // 無効時刻は、おはようアラーム+5時間後となる。
        if (mMorningGreetingTime != -1) {
            // Example: a morning greeting at 06:30 gives active 07:00 and disable 11:30.
            mActiveTime = mMorningGreetingTime + 1000 * 60 * 30;
            mNextAlarmTime = mActiveTime;
            mDisableTime = mMorningGreetingTime + 1000 * 60 * 60 * 5;
            DebugLog.debugLog(mLogTag, "[BeforeGoOut]setAlarmTimes morningGreeting active:"+mActiveTime
                    +" dismiss:"+mDisableTime);
            return;
        }
        DebugLog.debugLog(mLogTag, "[BeforeGoOut]setAlarmTimes not set");
        // mActiveTime is left at Long.MAX_VALUE, so the next processEvent retries the whole
        // calculation.
        mDisableTime = Long.MAX_VALUE;
    }

    private void disableEvent(SpeakEvent event, long currentTime){
        DebugLog.debugLog(mLogTag, "[BeforeGoOut]toDisable event:"+event);
        // The event only appears in the log; every event disables the same way.
        disable(currentTime);
    }

    @Override
    public BeforeGoOutGreeting.GreetingType getType(){
        return GreetingType.BeforeGoOut;
    }

    @Override
    public void onAlarm(long currentTime) {
        processEvent(SpeakEvent.Alarm, currentTime);
    }

    @Override
    public void reset() {
        super.reset();
        mOutHomeTime = -1;
        mMorningGreetingTime = -1;
        // Writing -1 makes isTodayData reject the saved time when the module is next constructed.
        saveSpeakTime(SpeakEvent.BeforeGoOutSpeak, -1);
        mActiveTime = Long.MAX_VALUE;
        mDisableTime = Long.MAX_VALUE;
    }
    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        if (event == SpeakEvent.MorningSpeak) {
            // A morning greeting can become the priority-3 source, so times are recomputed now; a
            // habit or previous-day record still wins, and enabling waits for the next alarm pass.
            mMorningGreetingTime = currentTime;
            setAlarmTimes(currentTime);
        }
        if (event == SpeakEvent.BeforeGoOutSpeak) {
            disableEvent(event, currentTime);
        }
    }

    @Override
    public void onOutHome(long currentTime, boolean isActive) {
        if (isActive) {
            // 1 hour over check
            if(!isOutHomeTimeOver(currentTime)){
                if (0 < mOutHomeTime) {
                    processEvent(SpeakEvent.InHome, currentTime);
                    DebugLog.debugLog(mLogTag, "[BeforeGoOut]isOutHomeHourOver OutHome 1hour less : enableSpeak:"
                            + mEnableSpeak + " currentTime:" + currentTime + " mDisableTime:" + mDisableTime);
                }
            }
        } else {
            // A false flag closes the greeting for the day with no further checks.
            disableEvent(SpeakEvent.OutHome, currentTime);
        }
    }
}
