/*
 * Reports three pedometer goal flags stored in AppPreferences, plus the target step count and half
 * of it from PedometerDao. A target of -1 from the DAO means no target is set and gives null for
 * both step variables. The Context passed in is kept for these DAO calls.
 */
package app.collector;

import android.content.Context;

import java.math.BigDecimal;

import app.db.PedometerDao;
import settings.AppPreferences;

/**
 * 歩数計目標情報
 */
public class PedometerGoalProvider extends AbstractDataCollector {
    Context context;
    // コンストラクタ
    PedometerGoalProvider(Context context) {
        this.context = context;
        // 歩数計目標達成変数
        addVariable(ValueType.Boolean, "PedometerGoalAchieved");
        // 歩数計もう少しで目標達成変数
        addVariable(ValueType.Boolean, "PedometerGoalAlmostAchieved");

        // 歩数計半分目標達成変数
        addVariable(ValueType.Boolean, "PedometerGoalHalfAchieved");

        addVariable(ValueType.String, "PedometerTargetSteps");
        addVariable(ValueType.String, "PedometerTargetStepsHalf");
    }

    @Override
    void loadVariable(String variableName, String... options) {

        // アプリプリファレンスのインスタンス化
        AppPreferences appPref = AppPreferences.getInstance();

        // This DAO call runs before the switch for every variable, including the three flags that
        // do not use the result.
        int targetValue = PedometerDao.getTargetValue(context);

        switch(variableName) {
            case "PedometerGoalAchieved":

                // 歩数計目標達成変数
                putBoolean(variableName, appPref.getBoolean("KeyPedometerGoalAchieved"));

                break;
            case "PedometerTargetSteps":

                // -1 is the DAO's no-target value and is reported as null rather than "-1".
                if(targetValue != -1) {
                    putString(variableName, Integer.toString(targetValue));
                } else {
                    putString(variableName, null);
                }

                break;
            case "PedometerGoalAlmostAchieved":

                // 歩数計もう少し目標達成変数
                putBoolean(variableName, appPref.getBoolean("KeyPedometerGoalAlmostAchieved"));

                break;
            case "PedometerTargetStepsHalf":
                if(targetValue != -1) {
                    BigDecimal startTotal = new BigDecimal(targetValue);
                    BigDecimal diff = new BigDecimal(2);

                    // The target is halved and rounded half up to whole steps, e.g. 7001 gives
                    // 3500.5, which becomes "3501", and 8000 gives "4000".
                    BigDecimal currentStep = startTotal.divide(diff, 0, BigDecimal.ROUND_HALF_UP);
                    putString(variableName, currentStep.toString());
                } else {
                    putString(variableName, null);
                }
                break;
            case "PedometerGoalHalfAchieved":
                // 歩数計半分目標達成変数
                putBoolean(variableName, appPref.getBoolean("KeyPedometerGoalHalfAchieved"));
                break;
        }
    }
}
