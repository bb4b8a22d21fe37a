/*
 * Tracks which prefecture-level code the device is in from timed location fixes and keeps visit
 * records through PrefVisitDao. A change of code closes out the previous stay by adding its
 * elapsed time. Staying over an hour records or refreshes a visit, choosing between a same-day
 * visit, an earlier non-home visit or a new record, then dispatches "PrefVisit" with the old code
 * unless the latest visit already has this one. prefCode and enterTime carry the current stay
 * between fixes and are reset on start.
 */
package jp.co.welrirel.android.environment.catcher.prefvisit;

import app.db.HomesDao;
import app.db.PrefVisitDao;

import app.environment.listener.TimedLocationListener;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;

import app.citycode.CityCodeExplorer;
import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.PrefVisitData;

public class PrefVisitCatcher extends AbstractCatcher implements TimedLocationListener {
    private String prefCode; // どこかの行政区画
    /**
     * Time of the fix that first reported prefCode; an hour past it starts the record and event
     * step.
     */
    private long enterTime; // 来訪開始時刻

    /**
     * 同じ日(2時区切り)に訪れたときの Visit
     */
    private PrefVisitData findVisitInWindow(Context con, String pref, long time) {
        PrefVisitData prior = PrefVisitDao.getLatestVisitForPref(con, pref);
        if(prior == null) return null;
        // 1日より前かどうかは2時のずれで判定する
        long enter2 = time - (1000*60*60*2);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(enter2);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        // The prior visit is shifted by the same two hours, so both times are judged on the same
        // 2:00-to-2:00 day.
        long prior2 = prior.getVisitTime() - (1000*60*60*2);
        // Days run from 2:00 to 2:00. Example: a time of 01:30 Tuesday shifts to 23:30 Monday,
        // which gives a window of Monday 02:00 to Tuesday 02:00. The start bound is inclusive, so a
        // prior visit at exactly Monday 02:00 is inside.
        if(prior2 < start || prior2 >= start + (1000*60*60*24)) {
            // 同じ日ではない
            return null;
        }

        return prior;
    }

    /**
     * 直近で訪れたときの Visit
     * 自宅は除外
     */
    private PrefVisitData findEarlierVisit(Context con, String pref) {
        PrefVisitData prior = PrefVisitDao.getLatestVisitForPref(con, pref);
        if(prior == null) return null;

        String homePref = HomesDao.getHomePrefCode(getContext()); // 自宅
        if(homePref != null) {
            PrefVisitData hvd = PrefVisitDao.getLatestVisitForPref(con, homePref);
            if(hvd != null) {
                // A home visit at or after the prior visit hides it; a prior visit later than the
                // last home visit is kept.
                if (prior.getVisitTime() <= hvd.getVisitTime()) {
                    // 自宅に帰っているなら、たとえ過去に訪れた場合でも除く
                    prior = null;
                }
            }
        }
        return prior;
    }

    // 計測済みの location
    @Override
    public void onTimedLocation(Location location, long millis) {
        CityCodeExplorer explorer;
        CityCodeData ccData;

        if (location == null) return;
        explorer = CityCodeExplorer.getInstance(getContext());
        ccData = explorer.getCachedCity(location);
        // Fixes with no location or no cached city lookup are skipped without touching the stay.
        if (ccData == null) return;

        // 現在位置
        String currentPref = ccData.getPrefCode();

        // 以前の都道府県と比べる
        if (!currentPref.equals(prefCode)) {
            // 以前のregionのstayTimeを計算する
            PrefVisitData last = PrefVisitDao.getLatestVisit(getContext());
            if(last != null) { // 取りこぼし
                // Adds the elapsed stay to the latest record's stay time, keyed by the old code
                // and entry time. Example: entered 10:00, change seen at 13:30, a stored 2 h
                // becomes 5.5 h.
                long diff = millis - enterTime;
                long st = last.getStayTime();
                st += diff;
                PrefVisitDao.updateStayTime(getContext(), prefCode, enterTime, st);
            }
            // 以後はcurrentPref
            prefCode = ccData.getPrefCode();
            enterTime = millis;
        } else {
            // stayTimeを更新するタイミングを測る
            // 滞在が1時間以上経過した
            if ((millis - enterTime) > (1000 * 60 * 60)) {
                String homePref = HomesDao.getHomePrefCode(getContext()); // 自宅
                PrefVisitData lastVisit = PrefVisitDao.getLatestVisit(getContext());
                // prior1 is a visit to this code on the same 2:00 day as entry; prior2 is its
                // latest visit unless home was visited at or after it.
                PrefVisitData prior1 = findVisitInWindow(getContext(), prefCode, enterTime);
                PrefVisitData prior2 = findEarlierVisit(getContext(), prefCode);

                // 前回の移動記録。
                if (lastVisit == null) {
                    // 取りこぼしで最終が無い場合は新規
                    PrefVisitDao.recordVisit(getContext(), prefCode, enterTime);
                } else {
                    // 自宅がない場合
                    if (homePref == null) {
                        // With no home set, the same-day visit is preferred, then any earlier one,
                        // and a new record is made only when neither exists.
                        if (prior1 == null && prior2 == null) {
                            // 一度も記録してない場合は新規
                            PrefVisitDao.recordVisit(getContext(), prefCode, enterTime);
                        } else {
                            // timeを更新
                            if(prior1 != null) {
                                PrefVisitDao.updateLastVisitTime(getContext(), prefCode, prior1.getVisitTime(), enterTime);
                            } else {
                                PrefVisitDao.updateLastVisitTime(getContext(), prefCode, prior2.getVisitTime(), enterTime);
                            }
                        }
                    } else {
                        if(prior1 != null) {
                            // The latest visit's id is compared with codes here: returning home
                            // from another code on the same day starts a new record.
                            if(!homePref.equals(lastVisit.getId()) && homePref.equals(prefCode)) {
                                // 一度以上訪れていて今回帰宅したなら新規
                                PrefVisitDao.recordVisit(getContext(), prefCode, enterTime);
                            } else {
                                // timeを更新するだけ
                                PrefVisitDao.updateLastVisitTime(getContext(), prefCode, prior1.getVisitTime(), enterTime);
                            }
                        } else {
                            // Already last at home and still at home: only the latest visit's time
                            // is moved to this entry.
                            if(homePref.equals(lastVisit.getId()) && homePref.equals(prefCode)) {
                                // 自宅で、一度以上訪れていてたまたま自宅を訪れただけなのでtimeを更新するだけ
                                PrefVisitDao.updateLastVisitTime(getContext(), prefCode, lastVisit.getVisitTime(), enterTime);
                            } else {
                                if(prior2 != null) {
                                    PrefVisitDao.updateLastVisitTime(getContext(), prefCode, prior2.getVisitTime(), enterTime);
                                } else {
                                    // ただし初めての訪問なら新規とする
                                    PrefVisitDao.recordVisit(getContext(), prefCode, enterTime);
                                }
                            }
                        }
                    }
                }

                // 移動イベント：同じ移動先の場合は送信しない
                Bundle info = new Bundle();
                info.putString("PrefID", prefCode);
                // lastVisit was read before the record step, so this compares with the visit that
                // was latest before this fix. Example: latest is code A and prefCode is A, no
                // event; latest is B, event with PrefID A and OldPrefID B.
                if(lastVisit != null) { // 前回の訪問があれば比較する
                    if(prefCode.equals(lastVisit.getId())) {
                        // 同じ移動先の場合は送信しない
                        return;
                    }
                    info.putString("OldPrefID", lastVisit.getId());
                }
                dispatchEvent("PrefVisit", info);
            }
        }
    }

    @Override
    public int onCatcherStart() {
        // Start and stop call the sensor with this listener; start hands it a Handler made on the
        // calling thread.
        getSensor().unregisterAll(this, new Handler());

        // 一応初期化
        prefCode = null;
        enterTime = 0;

        return super.onCatcherStart();
    }

    @Override
    public int onCatcherStop() {
        getSensor().stopAllCatchers(this);

        return super.onCatcherStop();
    }

    @Override
    public int getCatcherType() {
        return 0;
    }

    public static String getCatcherName() {
        return "PrefVisit";
    }
}
