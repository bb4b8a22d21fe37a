/*
 * Tracks whether the device is away, at home or at the office from location fixes, and turns each
 * change into habit records and events. onLocation measures the distance to the confirmed home and
 * to the office, getLocationStatus rates each against its radius using the fix accuracy,
 * computeNewState picks the new state from both ratings and the previous state, and
 * notifyStateChange emits the exit and entry steps through applyInOutState. The state lives in
 * currentState and is mirrored into bundle flags and SharedDataStore flags, which onCatcherStart
 * reads back before replaying the last stored location. onStop records the pending habit
 * candidates that updateHabitStatus collected and clears them.
 */
package jp.co.welrirel.android.environment.catcher.home;

import app.db.HabitRepository;
import app.db.HomesDao;
import app.db.LocationDb;
import app.db.SharedDataStore;

import app.citycode.HabitExplorer;

import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.LocationListener2;
import app.environment.listener.StartStopListener;
import app.environment.listener.TimedLocationListener;

import app.util.EmopaLogFile;
import app.util.EventLogger;

import app.device2.Logger2;

import app.habit.HabitRecorder;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.HabitData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.LocationData;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class HomeInoutCatcher extends AbstractCatcher implements TimedLocationListener, LocationListener2, HomeLandmarkListener, StartStopListener {
    /**
     * Only ever 0, 1 or 2. onCatcherStart restores it from the stored flags, with home winning if both
     * are set.
     */
    private int currentState; // 0:外出 1:在宅 2:在社
    
    /**
     * Returns the same string that applyInOutState uses as the tag of every dispatched event.
     */
    public static String getCatcherName() {
        return "HomeInOut";
    }

    /**
     * 在宅状態、在社状態をイベント通知する。
     * 
     * @param type 1:帰宅/外出 2:会社入退社
     * @param bStatus true:復帰/在社扱いされた false:外出/退社扱いされた
     */
    private void applyInOutState(int type, boolean bStatus) {
        // A type other than 1 or 2 updates no flag and no habit data, but the event below is still
        // dispatched.
        if (type == 1) {
            if (bStatus) {
                EventLogger.logMessage("[Habit] In home");
                EmopaLogFile.logOneValue(1);
                updateHabitStatus("action_in_home");
            } else {
                EventLogger.logMessage("[Habit] out home");
                EmopaLogFile.logOneValue(0);
                updateHabitStatus("action_out_home");
            }
            // The in-memory flag and the stored flag are written together so that onCatcherStart can
            // rebuild the same state after a restart.
            putBoolean("StatusKeyInHome", bStatus);
            SharedDataStore.putBoolean(getContext(), "HomeInOutKeyInHome", bStatus);
        } else if (type == 2) {
            if (bStatus) {
                EventLogger.logMessage("[Habit] In office");
                EmopaLogFile.logOneValue(3);
                updateHabitStatus("action_in_office");
            } else {
                EventLogger.logMessage("[Habit] out office");
                EmopaLogFile.logOneValue(2);
                updateHabitStatus("action_out_office");
            }
            putBoolean("StatusKeyInOffice", bStatus);
            SharedDataStore.putBoolean(getContext(), "HomeInOutKeyInOffice", bStatus);
        }
        // Listeners receive the kind of change and its direction, so one call reports exactly one
        // entry or one exit.
        Bundle output = new Bundle();
        output.putInt("KeyInOutType", type);
        output.putBoolean("KeyInOutValue", bStatus);
        dispatchEvent("HomeInOut", output);
    }
    
    /**
     * Per-place result of getLocationStatus: IN and OUT are firm, while KEEP means the fix cannot
     * decide, and computeNewState then often keeps the old state.
     */
    enum LocationStatus {
        IN,
        OUT,
        KEEP
    }
    
    /**
     * Compares the distance with the radius and uses the accuracy as an error margin. With radius
     * 100: distance 80 and accuracy 30 give IN; distance 80 and accuracy 150 give KEEP; distance
     * 120 and accuracy 30 give KEEP, because 90 <= 100; distance 200 and accuracy 30 give OUT.
     */
    private LocationStatus getLocationStatus(float accuracy, float distance, float radius) {
        Logger2.debug("HomeInoutCatcher", "getLocationStatus acc:" + accuracy + " , dist:" + distance + " maxAcc:" + radius);
        
        // 拠点未設定
        if (distance == -1) {
            // A distance of -1 marks an unset base, so an unset home or office always counts as
            // OUT.
            return LocationStatus.OUT;
        }
        
        // 検出半径以内か？
        if (distance <= radius) {
            // 居る可能性が高いエリアか？
            if (distance  + accuracy <= radius) {
                // Inside the radius, the result is IN whenever the accuracy is at most the radius,
                // so this first test changes nothing that the next one would not already return.
                return LocationStatus.IN;
            } else if (accuracy <= radius){
                // 半径以内に精度はとどかないものの検出してくれた位置は入っている。
                return LocationStatus.IN;
            } else {
                // 外側に行った可能性は否定できない
                return LocationStatus.KEEP;
            }
        // 検出半径外
        } else {
            // 誤差を含めると半径内に入るか？
            if (distance  - accuracy <= radius) {
                // 戻ってきた可能性もある
                return LocationStatus.KEEP;
            } else {
                return LocationStatus.OUT;
            }
        }
    }
    
    /**
     * Starts from oldState, so any pairing that no branch sets, such as both places KEEP outside
     * the NFP edition, leaves the state unchanged. Example: home KEEP and office OUT, outside the
     * NFP edition, give 0 when the old state is 2 and keep 1 when it is 1.
     */
    private int computeNewState(float homeDistance, float officeDistance, LocationStatus homeStatus, LocationStatus officeStatus, int oldState) {
        int newState = oldState;
        // The NFP edition settles several KEEP cases firmly instead of leaning on the previous
        // state.
        final boolean isNfp = EditionUtility.isNfpEdition(getContext());
        if (homeStatus == LocationStatus.OUT) {
            if (officeStatus == LocationStatus.OUT) {
                // 外出している
                newState = 0;
            } else if (officeStatus == LocationStatus.IN) {
                // 在社
                newState = 2;
            } else if (officeStatus == LocationStatus.KEEP) {
                // Outside the NFP edition, leaving home for an uncertain office fix counts as
                // away, while an old state of 0 or 2 stays as it is.
                if (isNfp) {
                    // NFP仕様では外出状態をとばした在社を行う
                    newState = 2;
                } else if (oldState == 1) {
                    // NFP仕様以外では在宅から外出扱い
                    newState = 0;
                }
            }
        } else if (homeStatus == LocationStatus.IN) {
            if (officeStatus == LocationStatus.OUT) {
                // 在宅
                newState = 1;
            } else if (officeStatus == LocationStatus.IN) {
                // 両方の範囲内なら自宅の方が近ければ在宅、そうでなければ在社
                if ((officeDistance - homeDistance) >= 0) {
                    // Within both radii the closer base wins, and a tie goes to home: home 50 m
                    // and office 50 m give 1.
                    newState = 1;
                } else {
                    newState = 2;
                }
            } else if (officeStatus == LocationStatus.KEEP) {
                // 在宅と決め打ち
                newState = 1;
            }
        } else if (homeStatus == LocationStatus.KEEP) {
            if (officeStatus == LocationStatus.OUT) {
                if (isNfp) {
                    // NFP仕様では在宅と決め打ち
                    newState = 1;
                } else {
                    if (oldState == 2) {
                        // 在社状態の後は外出へ
                        newState = 0;
                    }
                }
            } else if (officeStatus == LocationStatus.IN) {
                // 在社へ
                newState = 2;
            } else if (officeStatus == LocationStatus.KEEP) {
                if (isNfp) {
                    // NFP仕様では在宅と決め打ち
                    newState = 1;
                }
            }
        }
        return newState;
    }
    
    /**
     * Emits the exit of the old state before the entry of the new one. For example, 1 to 2 sends
     * out-home and then in-office, while 1 to 0 sends only out-home, so updateHabitStatus sees an
     * out-home time before it handles the office entry.
     */
    private void notifyStateChange(int oldState, int newState) {
        // 状態更新
        if (oldState != newState) {
            switch (oldState) {
            case 1:
                applyInOutState(1, false);
                if (newState == 2) {
                    applyInOutState(2, true);
                }
                break;
            case 2:
                applyInOutState(2, false);
                if (newState == 1) {
                    applyInOutState(1, true);
                }
                break;
            case 0:
            // Any old state other than 1 or 2 is treated as away, so only an entry is sent.
            default:
                if (newState == 1) {
                    applyInOutState(1, true);
                } else if (newState == 2) {
                    applyInOutState(2, true);
                }
                break;
            }
        }
    }
        
    /**
     * 位置が更新されたことを通知する
     * 
     * @param loc 更新された位置
     * @param time 位置の取得時刻
     * @see android.location.Location
     */
    @Override
    public void onLocation(Location loc, long time) {
        // These radii are compared directly with the base distances and with the accuracy of the
        // fix, which Location reports in metres.
        final int radiusHome = 100;
        final int radiusOffice = 250;
        // A missing fix leaves currentState and every flag untouched.
        if (loc == null) {
            Logger2.debug("HomeInoutCatcher", "onLocationChangeAll(null) Keep status!");
            return;
        }
        
        // 各拠点からの距離
        float distHome = HomesDao.getConfirmedHomeDistance(getContext(), loc);
        float distOffice = HomesDao.getOfficeDistance(getContext(), loc);
        float acc = loc.getAccuracy();
        LocationStatus homeStatus = getLocationStatus(acc, distHome, radiusHome);
        LocationStatus officeStatus = getLocationStatus(acc, distOffice, radiusOffice);
        // currentState changes only after the notifications below, so applyInOutState and
        // updateHabitStatus run while it still holds the old value.
        int oldState = currentState;
        int newState = computeNewState(distHome, distOffice, homeStatus, officeStatus, oldState);
        
        Logger2.debug("HomeInoutCatcher", "location accuracy " + (int)acc + "m, Home:" + homeStatus + " " + (int)distHome + "m , Office:" + officeStatus + " " + (int)distOffice + "m, State:" + oldState + " -> " + newState);
        notifyStateChange(oldState, newState);
        currentState = newState;
    }
    
    /**
     * (未使用)
     */
    @Override
    public void onTimedLocation(Location loc, long time) {
    }

    /**
     * 拠点が変更されたことを通知する
     * 
     * @param data 変更された拠点
     */
    @Override
    public void onHomeLandmark(LandmarkHomeData data) {
        // Only a confirmed base triggers a new check, made against the last stored location. A
        // null location from the database is absorbed by the null check in onLocation.
        if (data != null && data.isConfirmed()) {
            Location loc = LocationDb.getLastLocation(getContext());
            onLocation(loc, System.currentTimeMillis());
        }
    }

    @Override
    protected int onCatcherStart() {
        // Rebuilds the state from the flags stored by applyInOutState. If both flags are set, home
        // wins, and with neither set the state is 0.
        int newState = 0;
        // これまでの在宅、在社状態を復帰させる
        putBoolean("StatusKeyInHome", SharedDataStore.getBoolean(getContext(), "HomeInOutKeyInHome", false));
        putBoolean("StatusKeyInOffice", SharedDataStore.getBoolean(getContext(), "HomeInOutKeyInOffice", false));
        
        // 状態補正
        if (getBundle().getBoolean("StatusKeyInHome")) {
            newState = 1;
        } else if (getBundle().getBoolean("StatusKeyInOffice")) {
            newState = 2;
        }
        currentState = newState;
        
        // 前回の位置情報を復帰させる
        LocationData locData = LocationDb.getLastLocationData(getContext());
        if (locData != null) {  
            // Replaying the last fix can change the state at once and send events if that fix
            // disagrees with the restored flags.
            onLocation(locData.getLocation(), locData.getTimestamp());
        }
        
        getSensor().unregisterAll(this, new Handler());
        return super.onCatcherStart();
    }

    @Override
    protected int onCatcherStop() {
        getSensor().stopAllCatchers(this);
        return super.onCatcherStop();
    }

    @Override
    public void onStart() {
        
    }

    @Override
    public void onStop() {
        // Each candidate is written as a habit before the resets below clear its stored time and
        // trigger; reversing the order would record cleared values.
        HabitRecorder recorder = new HabitRecorder(getContext());
        // 各候補をDBに記録する。
        recorder.recordHabit(2,
                        HabitData.getCandidateTime(getContext(), 2),
                        HabitData.getCandidateTrigger(getContext(), 2),
                        0);
        recorder.recordHabit(6,
                        HabitData.getCandidateTime(getContext(), 6),
                        HabitData.getCandidateTrigger(getContext(), 6),
                        0);
        recorder.recordHabit(3,
                        HabitData.getCandidateTime(getContext(), 3),
                        HabitData.getCandidateTrigger(getContext(), 3),
                        0);
        // 各候補をキャンセルする。
        HabitRepository.resetCandidateTime(getContext(), 2);
        HabitRepository.resetCandidateTime(getContext(), 6);
        HabitRepository.resetCandidateTime(getContext(), 3);
        // 監視状態をキャンセルする。
        HabitRepository.resetTemporaryHabitTime(getContext(), "action_in_home");
        HabitRepository.resetTemporaryHabitTime(getContext(), "action_out_home");
        HabitRepository.resetTemporaryHabitTime(getContext(), "action_in_office");
        HabitRepository.resetTemporaryHabitTime(getContext(), "action_out_office");
        HabitRepository.resetGoOutMaxTime(getContext());
    }

    /**
     * 送信されたイベント通知を処理する。
     * 
     * @param tag イベント受信先の識別子
     * @param params イベント通知の付加情報
     */
    @Override
    public int onCommand(String tag, Bundle params) {
        // This debug key changes only the office flag in the bundle; currentState and the
        // SharedDataStore copy keep their values.
        if (params.containsKey("DebugKeyOfficeInout")) {
            putBoolean("StatusKeyInOffice", params.getBoolean("DebugKeyOfficeInout", true));
        }
        return super.onCommand(tag, params);
    }


    /**
     * Keeps the temporary times and habit candidates that onStop and the office exit later turn
     * into recorded habits; every call first takes one timestamp, curTime, for the whole update.
     */
    private void updateHabitStatus(String action) {
        long curTime = System.currentTimeMillis(); 
        if (action.equals("action_in_home")) {
            HabitRepository.setTemporaryHabitTime(getContext(), action, curTime);
            // Both branches set the same two candidates: candidate 3 gets the time of this return
            // home and candidate 2 gets the stored out-home time. The second branch is tried only
            // when isInOffice is false.
            if (HabitRepository.isInOffice(getContext())) {
                HabitRepository.setCandidateTime(getContext(), 3, curTime, action);
                HabitRepository.setCandidateTime(getContext(), 2,
                        HabitRepository.readTemporaryHabitTime(getContext(), "action_out_home"), "action_out_home");
            } else if (HabitExplorer.shouldExtendHome(getContext(), curTime)) {
                HabitRepository.setCandidateTime(getContext(), 2,
                        HabitRepository.readTemporaryHabitTime(getContext(), "action_out_home"), "action_out_home");
                HabitRepository.setCandidateTime(getContext(), 3, curTime, action);
            }
            HabitRepository.setCurrentHomeStatus(getContext(), 1);         
        } 
        else if (action.equals("action_out_home")) {
            // When out-home is not enabled, no temporary time is stored, but the home status and
            // the out-home time below are still set.
            if (HabitExplorer.isOutHomeEnabled(getContext(), curTime)) {
                HabitRepository.setTemporaryHabitTime(getContext(), action, curTime);
            } else {
                Logger2.debug("HomeInoutCatcher", "updateHabitStatus(" + action + ") unset habit time");
            }
            HabitRepository.setCurrentHomeStatus(getContext(), 0);          
            HabitRepository.setOutHomePermTime(getContext(), curTime);
        } 
        else if (action.equals("action_in_office")) {
            HabitRepository.setTemporaryHabitTime(getContext(), action, curTime);
            HabitRepository.setCurrentHomeStatus(getContext(), 2);
        } 
        else if (action.equals("action_out_office")) {
            // 退社時に出社時刻と外出時刻を習慣として記録する
            if (HabitExplorer.isOutOfOfficeDue(getContext(),  curTime)) {
                // At a due office exit, the stored office entry time is recorded as habit 6 and
                // the stored out-home time as habit 2.
                long temp_time = HabitRepository.readTemporaryHabitTime(getContext(), "action_in_office");  
                HabitRecorder recorder = new HabitRecorder(getContext());
                recorder.recordHabit(6, temp_time, "action_in_office", 0);
                recorder.recordHabit(2,
                        HabitRepository.readTemporaryHabitTime(getContext(), "action_out_home"), "action_out_home", 0);
            }
            // The office entry time is cleared even when the exit was not due, so the next office
            // stay starts fresh.
            HabitRepository.resetTemporaryHabitTime(getContext(), "action_in_office");
            HabitRepository.setCurrentHomeStatus(getContext(), 0);
        }
    }
}
