/*
 * Decides from timed location fixes whether to offer an ATM. Only on a payday, during working
 * hours and away from home does it look up the nearest matching landmark, store it under
 * "AtmDataKey" and become visible. lastFixTime carries the previous fix time between callbacks, so
 * a long gap since the last fix raises the priority.
 */
package jp.co.welrirel.android.emopar.planner.atm;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;

import app.citycode.LandmarkExplorer;

import app.environment.listener.TimedLocationListener;

import app.config.HolidayCalendar;

import settings.AppPreferences;

import android.location.Location;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

public class AtmPlanner extends AbstractSpeechAgent implements TimedLocationListener {
    private LandmarkExplorer landmarkFinder;
    private long lastFixTime = 0L;

    private boolean isWorkingHour(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Uses the default time zone; true from 09:00 through 17:59, so 18:00 itself is outside.
        return hour >= 9 && hour < 18;
    }

    private boolean isPayday(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        Calendar payday = (Calendar) cal.clone();
        // Days 11–25 aim at the 25th, days 1–10 at the 10th of the same month, and days 26 onward
        // at the 10th of the next month; for example, the 28th aims at the following 10th.
        if (10 < day && day <= 25) {
            payday.set(Calendar.DAY_OF_MONTH, 25);
        } else {
            if (25 < day) {
                payday.add(Calendar.MONTH, 1);
            }
            payday.set(Calendar.DAY_OF_MONTH, 10);
        }

        // Move back to the last business day on or before the payday
        while (true) {
            int dow = payday.get(Calendar.DAY_OF_WEEK);
            int year = payday.get(Calendar.YEAR);
            int month = payday.get(Calendar.MONTH);
            int dom = payday.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence month + 1 for the holiday lookup. A Sunday 25th
            // with no holidays on the 24th or 23rd stops on the 23rd.
            if (dow != Calendar.SATURDAY
                    && dow != Calendar.SUNDAY
                    && !HolidayCalendar.isHoliday(year, month + 1, dom)) {
                break;
            }
            payday.add(Calendar.DAY_OF_MONTH, -1);
        }

        // Only the shifted date counts, so a nominal 25th that was moved back is not itself a
        // payday.
        return cal.get(Calendar.YEAR)  == payday.get(Calendar.YEAR)
            && cal.get(Calendar.MONTH) == payday.get(Calendar.MONTH)
            && cal.get(Calendar.DAY_OF_MONTH) == payday.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onTimedLocation(Location location, long bootTime) {
        long delta = 0L;
        if (location == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        // lastFixTime is updated before any gating, so delta is the gap between consecutive
        // non-null fixes whatever their outcome; the first fix leaves delta at 0.
        long prev = lastFixTime;
        if (prev > 0L) {
            delta = bootTime - prev;
        }
        lastFixTime = bootTime;
        if (HomesDao.isWithinRadiusOfHomeOrSpeakable(getAppContext(), location, 500.0f)
                || !isPayday(bootTime)
                || !isWorkingHour(bootTime)) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        } else {
            LandmarkDistanceData atm = landmarkFinder.findNearestLandmark(location, "8", 2000);
            if (atm == null) {
                setPriority(SpeechPriority.INVISIBLE);
                return;
            }
            CommonSpotData spotData = new CommonSpotData(location, atm, null);
            AppPreferences.getInstance().putObject("AtmDataKey", spotData);
            // 1800000 ms is 30 minutes: a fix at least that long after the previous one gives
            // MIDDLE, otherwise BACKGROUND.
            if (delta >= 1800000L) {
                setPriority(SpeechPriority.MIDDLE);
            } else {
                setPriority(SpeechPriority.BACKGROUND);
            }
        }
    }

    @Override
    public String getAgentName() {
        return "ATM";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created before registering so it exists when the first fix arrives.
        landmarkFinder = new LandmarkExplorer(getAppContext());
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        setPriority(SpeechPriority.BACKGROUND);
    }
}
