/*
 * Computes step-count variables on demand through PedometerDao with the stored Context. Each
 * branch queries the DAO again, so values reflect the data at load time. A null data object or a
 * rate of -1 turns into a null number. Differences and totals combine two DAO reads.
 */
package app.collector;

import android.content.Context;

import java.util.Calendar;

import app.db.PedometerDao;
import jp.co.welrirel.android.environment.db.data.PedometerData;

/**
 * 歩数計歩数
 */
class PedometerStepProvider extends AbstractDataCollector {
    private Context context;
    PedometerStepProvider(Context context) {
       this.context = context;

        addVariable(ValueType.Number, "TodayStepCount");
        addVariable(ValueType.Number, "TodayStepCountAverageDiff");
        addVariable(ValueType.Number, "AverageStepCount");
        addVariable(ValueType.Number, "TargetStepPercent");
        addVariable(ValueType.Number, "YesterdayStepCount");
        addVariable(ValueType.Number, "YesterdayStepCountAverageDiff");
        addVariable(ValueType.Number, "TotalStepCount");
        addVariable(ValueType.Number, "TargetStepPercentByTime");
    }

    @Override
    void loadVariable(String variableName, String... options) {
        if(variableName.equals("TodayStepCount")) {
            PedometerData todayDataAPI = PedometerDao.getTodayData(context);


            // The ternary's type is Float, so a missing record passes null through without
            // unboxing.
            putNumber("TodayStepCount", todayDataAPI != null ? (float)todayDataAPI.getStep() : null);
        } else if(variableName.equals("TodayStepCountAverageDiff")) {
            PedometerData todayDataAPI = PedometerDao.getTodayData(context);


            PedometerData averageDataAPI = PedometerDao.getAverageData(context);

            // e.g. today 6000 and average 4500 give 1500; the result is negative when today is
            // below average.
            putNumber("TodayStepCountAverageDiff", todayDataAPI != null && averageDataAPI != null ? (float)todayDataAPI.getStep() - averageDataAPI.getStep() : null);
        } else if(variableName.equals("AverageStepCount")) {
            PedometerData averageDataAPI =PedometerDao.getAverageData(context);


            putNumber("AverageStepCount", averageDataAPI != null ? (float)averageDataAPI.getStep() : null);
        } else if(variableName.equals("TargetStepPercent")) {
            // -1 from the DAO is reported as null rather than as a percentage.
            int achievementRateAPI = PedometerDao.getAchievementRate(context, 0);
            putNumber("TargetStepPercent", achievementRateAPI != -1 ? (float)achievementRateAPI : null);
        } else if(variableName.equals("YesterdayStepCount")) {
            // This reads day argument 1 from the DAO, while today's value comes from getTodayData.
            PedometerData yesterdayDataAPI = PedometerDao.getPedometerDataForDay(context, 1);
            putNumber("YesterdayStepCount", yesterdayDataAPI != null ? (float)yesterdayDataAPI.getStep() : null);
        } else if(variableName.equals("YesterdayStepCountAverageDiff")) {
            PedometerData yesterdayDataAPI = PedometerDao.getPedometerDataForDay(context, 1);
            PedometerData averageDataAPI = PedometerDao.getAverageData(context);
            putNumber("YesterdayStepCountAverageDiff", yesterdayDataAPI != null && averageDataAPI != null ? (float)yesterdayDataAPI.getStep() - averageDataAPI.getStep() : null);
        } else if("TotalStepCount".equals(variableName)) {
            long totalStepCountAPI = PedometerDao.getTotalSteps(context);
            PedometerData todayDataAPI = PedometerDao.getTodayData(context);

            if(todayDataAPI != null) {
                // The stored total and today's steps are added as long, e.g. 120000 + 3500 =
                // 123500, before conversion to float, which holds whole numbers exactly only up to
                // 16,777,216.
                putNumber("TotalStepCount", (float)(totalStepCountAPI + todayDataAPI.getStep()), options);
            } else {
                putNumber("TotalStepCount", null, options);
            }
        } else if("TargetStepPercentByTime".equals(variableName)) {
            int achivementRateAPI;
            Calendar nowTime = Calendar.getInstance();
            // HOUR_OF_DAY runs 0–23 in the device's default time zone.
            int hours = nowTime.get(Calendar.HOUR_OF_DAY);

            // From 17:00 the rate uses argument 0, the same as TargetStepPercent; before 17:00 it
            // uses argument 1.
            if(hours >= 17) {
                achivementRateAPI = PedometerDao.getAchievementRate(context, 0);
            } else {
                achivementRateAPI = PedometerDao.getAchievementRate(context, 1);
            }
            putNumber("TargetStepPercentByTime", achivementRateAPI != -1? (float)achivementRateAPI : null);
        }
    }
}
