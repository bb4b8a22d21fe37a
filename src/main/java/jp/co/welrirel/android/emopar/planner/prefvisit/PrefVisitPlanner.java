/*
 * Picks prefecture-visit topics to speak about whenever the prefecture of the registered home
 * location is reported. onNamedBundle passes the PrefID to onPrefChanged, which acts only when it
 * matches the home prefecture. loadPrefVisits then turns visits in a time range into
 * PrefVisitData2 records, skipping the home and office prefectures, and adds at most one
 * region-based or short-interval candidate and at most one day-interval candidate to mCandidates.
 * publishResult stores the head of that queue under PREF_VISIT_RESULT_KEY with HIGH priority, or
 * null with INVISIBLE when the queue is empty. Each message or progress callback drops the head
 * and republishes, so candidates are offered one after another.
 */
package jp.co.welrirel.android.emopar.planner.prefvisit;

import app.db.HomesDao;
import app.db.PrefVisitDao;
import app.citycode.CityCodeExplorer;
import app.environment.listener.NamedBundleListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.environment.db.contact.landmark.Region;
import jp.co.welrirel.android.environment.db.contact.landmark.RegionConverter;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.PrefVisitData;

import settings.AppPreferences;

import visitdata.PrefVisitData2;

public class PrefVisitPlanner extends AbstractSpeechAgent implements NamedBundleListener {
    private static final String AGENT_NAME = "PrefVisit";

    /**
     * AppPreferences key holding the currently offered PrefVisitData2, or null when there is none.
     */
    private static final String PREF_VISIT_RESULT_KEY = "prefVisitKey";

    /**
     * Tried in this order by selectByVisitDays, and the first value that some visit's visitDays
     * equals exactly wins. For example, a visit at 365 days is chosen over one at 100.
     */
    private static final int[] visitDayOffsets = {365, 108, 101, 100, 99, 80, 77, 76, 60, 50, 40, 39, 31, 30, 20, 10, 5};
    /**
     * Queue of chosen candidates: index 0 is the one published, and onMessage removes it.
     */
    private ArrayList<PrefVisitData2> mCandidates = new ArrayList<>();

    @Override
    public String getAgentName() {
        return AGENT_NAME;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerTypeListener(AGENT_NAME, this, new Handler());
        // Each resume starts with an empty queue; nothing is published until a matching PrefID
        // arrives.
        mCandidates = new ArrayList<>();
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
        mCandidates.clear();

        // Clears the published candidate so a reset leaves nothing to speak.
        AppPreferences.getInstance().putParcelable(PREF_VISIT_RESULT_KEY, null);
    }

    @Override
    public void onProgress(int outProgress) {
        // Treated the same as a delivered message: the current head is dropped and the next
        // candidate, if any, is published.
        onMessage(null);
    }

    @Override
    public void onMessage(OutputType id) {
        if (mCandidates.size() > 0) {
            mCandidates.remove(0);
        }

        publishResult();
    }

    @Override
    public void onNamedBundle(String key, Bundle value) {
        String id = value.getString("PrefID");
        DebugLog.debugLog(AGENT_NAME, "planner onChange:" + id);

        onPrefChanged(id);
    }

    private void onPrefChanged(String id) {
        String homePrefId = getFirstLandmarkPref();

        // If there is no home record, no city match or a different prefecture, the method returns
        // early and the current queue and published value are left unchanged.
        if ((homePrefId == null) || !homePrefId.equals(id)) {
            return;
        }

        loadPrefVisits(id);
        publishResult();
    }

    /**
     * Maps the home record's location to a city through CityCodeExplorer and returns that city's
     * prefecture code. It returns null when either the record or the city match is missing.
     */
    private String getFirstLandmarkPref() {
        final LandmarkData landmarkData = HomesDao.getHomeRecord(getAppContext());
        if (landmarkData != null) {
            Location location = landmarkData.getLocation();
            CityCodeExplorer explorer = CityCodeExplorer.getInstance(getAppContext());
            CityCodeData cityData = explorer.lookupCity(location);
            if (cityData != null) {
                return cityData.getPrefCode();
            }
        }

        return null;
    }

    /**
     * Works the same way as getFirstLandmarkPref, but for the office record.
     */
    private String getSecondLandmarkPref() {
        final LandmarkData landmarkData = HomesDao.getOfficeRecord(getAppContext());
        if (landmarkData != null) {
            Location location = landmarkData.getLocation();
            CityCodeExplorer explorer = CityCodeExplorer.getInstance(getAppContext());
            CityCodeData cityData = explorer.lookupCity(location);
            if (cityData != null) {
                return cityData.getPrefCode();
            }
        }

        return null;
    }

    /**
     * 訪問記録から候補を作成する（登録地点の都道府県は除く）
     */
    private void loadPrefVisits(String currentId) {
        // Cleared first, so every early return below leaves the queue empty.
        mCandidates.clear();

        if (currentId == null) {
            return;
        }

        PrefVisitData current = PrefVisitDao.getLatestVisitForPref(getAppContext(), currentId);
        if (current == null) {
            return;
        }
        // Visit at index 1 for this prefecture. When it is absent the range starts at 0, so every
        // visit up to the latest one is included.
        PrefVisitData first = PrefVisitDao.getVisitAt(getAppContext(), currentId, 1);

        long startTime = (first != null) ? first.getVisitTime() : 0;
        long endTime = current.getVisitTime();
        List<PrefVisitData> prfVisits = PrefVisitDao.getVisitsBetween(getAppContext(), startTime, endTime);

        String landmark1Pref = getFirstLandmarkPref();
        String landmark2Pref = getSecondLandmarkPref();
        ArrayList<PrefVisitData2> actualPrefVisits = new ArrayList<>();

        for (PrefVisitData v : prfVisits) {
            final String id = v.getId();

            // Home and office prefectures are never candidates. A null landmark code never equals
            // a non-null id, so a missing landmark excludes nothing.
            if (id.equals(landmark1Pref) || id.equals(landmark2Pref)) {
                continue;
            }

            CityCodeExplorer explorer = CityCodeExplorer.getInstance(getAppContext());

            String name = explorer.getPrefectureNameByCode(id);
            int count = v.getCount();
            long firstTime = v.getVisitTime();
            long lastTime = v.getStayTime();
            // The defaults -1, -1 and 0 mark a visit with no day interval and no region milestone.
            int visitDays = -1;
            int area = -1;
            int areaFlag = 0;
            String areaName = null;

            // A prefecture visited fewer than twice is checked for a region milestone. A repeat
            // visit instead gets a day count from daysSinceVisit and never gets an area flag.
            if (count < 2) {
                Region region = RegionConverter.getRegion(v.getId());
                if (region != null && PrefVisitDao.isRegionVisited(getAppContext(), region.getId())) {
                    // Hokkaido's region gets no flag 1 here. Okinawa is flagged only when Kyushu's
                    // region is also visited, and is then reported as the combined
                    // Kyushu-and-Okinawa area.
                    if (region.getId() != Region.HOKKAIDO.getId()) {
                        if (region.getId() == Region.OKINAWA.getId()) {
                            if (PrefVisitDao.isRegionVisited(getAppContext(), Region.KYUSYU.getId())) {
                                areaFlag = 1;
                                area = Region.KYUSYU_AND_OKINAWA.getId();
                                areaName = Region.KYUSYU_AND_OKINAWA.getName();
                            }
                        }
                        else {
                            areaFlag = 1;
                            // Kyushu is reported as the combined area once Okinawa is also
                            // visited. Any other region uses its own id and name.
                            if (region.getId() == Region.KYUSYU.getId()
                                    && PrefVisitDao.isRegionVisited(getAppContext(), Region.OKINAWA.getId())) {
                                area = Region.KYUSYU_AND_OKINAWA.getId();
                                areaName = Region.KYUSYU_AND_OKINAWA.getName();
                            }
                            else {
                                area = region.getId();
                                areaName = region.getName();
                            }
                        }
                    }

                    // Checked for every visited region, Hokkaido included. It replaces any flag 1
                    // set above with flag 2 for all regions.
                    if (PrefVisitDao.isAllRegionsVisited(getAppContext())) {
                        areaFlag = 2;
                        area = Region.ALL.getId();
                        areaName = Region.ALL.getName();
                    }
                }
            }
            else {
                visitDays = daysSinceVisit(id, firstTime);
            }

            PrefVisitData2 data =
                    new PrefVisitData2(id, name, count, firstTime, lastTime, visitDays,
                            areaFlag, area, areaName);
            actualPrefVisits.add(data);
        }

        if (actualPrefVisits.size() > 0) {
            // The first call adds at most one region or 1–3-day candidate and the second adds at
            // most one day-interval candidate, so the queue ends with zero to two entries.
            selectCandidate(actualPrefVisits);
            selectByVisitDays(actualPrefVisits);
        }
    }

    /**
     * Stops at the first rule that adds a candidate. With no flagged visit it falls back to visits
     * whose visitDays is 1, then 2, then 3; the loop variable is compared against visitDays, not
     * against a region.
     */
    private void selectCandidate(List<PrefVisitData2> actualPrefVisits) {
        // エリアフラグ 2 のものを優先する
        for (PrefVisitData2 data : actualPrefVisits) {
            // Takes the first flag-2 record in list order, not the latest one.
            if (data.getAreaFlag() == 2) {
                mCandidates.add(data);
                return;
            }
        }

        // 次にエリアフラグ 1 のうち最新のもの
        ArrayList<PrefVisitData2> dataList = new ArrayList<>();
        for (PrefVisitData2 d : actualPrefVisits) {
            if (d.getAreaFlag() == 1) {
                dataList.add(d);
            }
        }

        if (dataList.size() > 0) {
            int idx = indexOfLatest(dataList);
            if (idx > -1) {
                mCandidates.add(dataList.get(idx));
                return;
            }
        }

        // 候補地域が無ければ
        for (int area = 1; area <= 3; area += 1) {
            if (selectBestForType(actualPrefVisits, area)) {
                return;
            }
        }
    }

    /**
     * 一覧の日数の順に候補を探す
     */
    private void selectByVisitDays(List<PrefVisitData2> actualPrefVisits) {
        for (int day: visitDayOffsets) {
            if (selectBestForType(actualPrefVisits, day)) {
                return;
            }
        }
    }

    /**
     * Collects visits whose visitDays equals type exactly, adds the one with the latest getTime,
     * and returns whether anything was added.
     */
    private boolean selectBestForType(List<PrefVisitData2> actualPrefVisits, int type) {
        ArrayList<PrefVisitData2> chosen = new ArrayList<>();
        for (PrefVisitData2 v : actualPrefVisits) {
            if (v.getVisitDays() == type) {
                chosen.add(v);
            }
        }

        if (chosen.size() > 0) {
            int index = indexOfLatest(chosen);
            if (index > -1) {
                mCandidates.add(chosen.get(index));
                return true;
            }
        }

        return false;
    }

    /**
     * Gets an elapsed interval in milliseconds for this prefecture at curTime from the DAO, then
     * counts calendar days between the shifted day starts of curTime and curTime minus that
     * interval. For example, 01:30 on the 10th shifts to the 9th and 03:00 on the 12th stays on
     * the 12th, which gives 3.
     */
    private int daysSinceVisit(String pref, long curTime) {
        long elapsed = PrefVisitDao.getIntervalAfterVisit(getAppContext(), pref, curTime);

        long current = startOfDayShifted(curTime);
        long prev = startOfDayShifted(curTime - elapsed);

        // Rounding instead of truncating absorbs a one-hour daylight-saving shift: 23 hours
        // divided by 24 is 0.96, which rounds to 1 day.
        return (int) Math.round((current - prev) / (24 * 60 * 60 * 1000.0));
    }

    /**
     * 2時までは前日として扱う
     */
    private long startOfDayShifted(long time) {
        final Calendar cal = Calendar.getInstance();

        // For example, 01:30 on the 10th becomes 23:30 on the 9th and then midnight of the 9th,
        // while 02:00 on the 10th stays on the 10th.
        cal.setTimeInMillis(time - 2 * 60 * 60 * 1000);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Returns the index of the largest getTime(). The first entry wins on ties because the
     * comparison is strict, and the result is -1 for a null or empty list.
     */
    private int indexOfLatest(List<PrefVisitData2> data) {
        if (data == null) {
            return -1;
        }

        int index = -1;
        long latest = -1;
        for (int i = 0; i < data.size(); i += 1) {
            if (data.get(i).getTime() > latest) {
                index = i;
                latest = data.get(i).getTime();
            }
        }

        return index;
    }

    private void publishResult() {
        if (mCandidates.size() > 0) {

            AppPreferences.getInstance().putParcelable(PREF_VISIT_RESULT_KEY, mCandidates.get(0));
            setPriority(SpeechPriority.HIGH);
        }
        else {
            AppPreferences.getInstance().putParcelable(PREF_VISIT_RESULT_KEY, null);
            setPriority(SpeechPriority.INVISIBLE);
        }

    }
}
