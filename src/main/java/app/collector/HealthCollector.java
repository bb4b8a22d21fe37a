/*
 * Publishes diet, weight, BMI, step, calorie and sleep figures as named variables for the
 * collector base class. The constructor registers each name with its ValueType through
 * addVariable. loadVariable then computes only the requested name and stores it through the putX
 * overrides, which log every update. Weight-based values come from DietTracker and step and
 * calorie values from PedometerDao. Each sentinel these return (-1, -1000000, -1E06F, -1.0F) is
 * published as null rather than as a number.
 */
package app.collector;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Calendar;

import app.citycode.DietTracker;
import app.db.PedometerDao;
import app.device.HealthSupportSettings;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.PedometerData;
import settings.AppPreferences;

public class HealthCollector extends AbstractDataCollector
{

    private final Context context;

    HealthCollector(Context context)
    {
        this.context = context;

        addVariable(ValueType.Number, "WeightDietDuration");         //ダイエット日数
        addVariable(ValueType.Number, "WeightUninputDays");          //前回入力日から何日
        addVariable(ValueType.Number, "WeightDiffFromTarget");       //目標値と今の体重の差
        addVariable(ValueType.Number, "WeightDiffFromLastInput");    //前回入力値と今の体重の差
        addVariable(ValueType.Number, "WeightDiffPercentFromLastWeek");
        // 体重の変化率（先週比）
        addVariable(ValueType.Number, "WeightDiffPercentFromLastMonth"); // 体重の変動率（一月前比）

        addVariable(ValueType.Number, "CalculatedBmi"); //BMIの値
        addVariable(ValueType.Number, "BurnOffCalorieToday"); //日々のカロリーの総量

        addVariable(ValueType.Number, "WeightDiffKgFromLastInput"); //日前比
        addVariable(ValueType.Number, "WeightDiffKgFromLastWeek");  //週間比
        addVariable(ValueType.Number, "WeightDiffKgFromLastMonth"); //月間比

        addVariable(ValueType.Number, "StepsDiffPercentFromAverage");

        addVariable(ValueType.Number, "SleepableMinutes");
        addVariable(ValueType.Boolean, "isHealthCareON");
        addVariable(ValueType.Boolean, "WeightIsAchievedToday");      //ダイエット目標達成済
        addVariable(ValueType.Boolean, "WeightIsNotInputLastWeek");
        // 先週計測していないかどうか
        addVariable(ValueType.Boolean, "WeightIsNotInputLastMonth"); // 1ヶ月前に計測していないかどうか
        addVariable(ValueType.Boolean, "WeightIsDietDurationBreak"); //ダイエット日数休憩日

        addVariable(ValueType.String, "YesterdayOrToday");
        addVariable(ValueType.String, "WeightLastInputDay");     //前回入力日
        addVariable(ValueType.String, "SleepableTime"); //スリープまでの時間
    }


    /**
     * Turns a gram-style integer into kilograms rounded half-up to two decimals, e.g. -1234 gives
     * -1.23 and 1235 gives 1.24.
     */
    private float toKilograms(int g)
    {
        return new BigDecimal(g).divide(new BigDecimal(1000), 2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Multiplies through BigDecimal built from the float's exact binary value, so 0.05f times 100
     * comes out as about 5.0.
     */
    private float scale(float value, int s)
    {
        return new BigDecimal(value).multiply(new BigDecimal(s)).floatValue();
    }



    /**
     * Each put override stores the value through the base class and then writes a verbose log line
     * naming the variable.
     */
    @Override
	void putBoolean(String name, Boolean value, String... opt)
    {
        super.putBoolean(name, value);
        DebugLog.logVerbose("HealthCollector", "updateBoolean(" + name + ", " + value + ")");
    }

    @Override
	void putNumber(String name, Float value, String... opt)
    {
        super.putNumber(name, value);
        DebugLog.logVerbose("HealthCollector", "updateNumber(" + name + ", " + value + ")");
    }

    @Override
	void putString(String name, String value, String... opt)
    {
        super.putString(name, value);
        DebugLog.logVerbose("HealthCollector", "updateString(" + name + ", " + value + ")");
    }

	@Override
	void loadVariable(String name, String... option)
	{
		// 入力された体重を1000倍した整数値に変換する
		String weightString = AppPreferences.getInstance().getString("KEY_USERINPUT_BODYWEIGHT");
		// The weight stays 0 when the preference is missing or not a number. intValue truncates,
		// so "65.4567" becomes 65456.
		int weight = 0;
		if (weightString != null) {
			try {
				BigDecimal w = new BigDecimal(weightString).multiply(new BigDecimal(1000));
				weight = w.intValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// The weight above is parsed for every request, even for names that do not use it; a name
		// matching no case publishes nothing.
		switch (name) {

			case "isHealthCareON":
				putBoolean(name, HealthSupportSettings.isHealthSupportEnabled(context));
				break;

			case "WeightDietDuration": {
				int v = DietTracker.getDietDays(context, weight);
				if (v != -1) {
					putNumber(name, Float.valueOf(v));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffFromTarget": {
				int v = DietTracker.getDistanceToTarget(context, weight);
				// -1000000 is the sentinel for "no value" in every weight-difference case below.
				if (v != -1000000) {
					putNumber(name, Float.valueOf(v));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffFromLastInput": {
				int v = DietTracker.getWeightChangeFromLatest(context, weight);
				if (v != -1000000) {
					putNumber(name, Float.valueOf(v));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffKgFromLastInput": {
				final int v = DietTracker.getWeightChangeFromLatest(context, weight);
				if (v != -1000000) {
					// The absolute value drops the direction of change, so -1500 is published as
					// 1.5.
					putNumber(name, Math.abs(toKilograms(v)));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffKgFromLastWeek": {
				final int v = DietTracker.getWeightChangeFromPreviousWeek(context, weight);
				if (v != -1000000) {
					putNumber(name, Math.abs(toKilograms(v)));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffKgFromLastMonth": {
				final int v = DietTracker.getWeightChangeFromLastMonth(context, weight);
				if (v != -1000000) {
					putNumber(name, Math.abs(toKilograms(v)));
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffPercentFromLastWeek": {
				final float v = DietTracker.getPercentChangeFromPreviousWeek(context, weight);
				if (v != -1E06F) {
					// A ratio of 0.03 is published as 3.
					putNumber(name, scale(v, 100)); // 100をかける
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightDiffPercentFromLastMonth": {
				final float v = DietTracker.getPercentChangeFromLastMonth(context, weight);
				if (v != -1E06F) {
					putNumber(name, scale(v, 100)); // 100をかける
				} else {
					putNumber(name, null);
				}
				break;
			}

			case "WeightUninputDays":
				// Declared without its own block, so v1 is in scope for the rest of the switch.
				int v1 = DietTracker.getActiveCount(context, weight);
				if (v1 != -1) {
					putNumber(name, Float.valueOf(v1));
				} else {
					putNumber(name, null);
				}
				break;


			case "WeightLastInputDay":
				final long id = DietTracker.getActiveCount(context, weight);
				// Any count other than 0 or 1, including the -1 sentinel, gives "前回".
				if (id == 0L) {
					// 0日の場合は「昨日」と返す
					putString(name, "昨日");
				} else if (id == 1L) {
					// 1日の場合は「一昨日」と返す
					putString(name, "一昨日");
				} else {
					// それ以外の場合は「前回」と返す
					putString(name, "前回");
				}
				break;

            case "WeightIsAchievedToday":
                // 目標体重を達成しているかチェック
                putBoolean(name, DietTracker.isAchievedToday(context, weight));

				break;

            case "WeightIsDietDurationBreak":
                putBoolean(name, DietTracker.isBreakToday(context, weight));

				break;

            case "CalculatedBmi":
                final float bmi = DietTracker.getBmi(context, weight);
                if (bmi != -1.0F) {
                    putNumber(name, bmi);
                } else {
                    putNumber(name, null);
                }
				break;

            case "BurnOffCalorieToday":
                putNumber(name, PedometerDao.getCalorie(context));
				break;

            case "WeightIsNotInputLastWeek":
                // True only when the lookup returns the -1 sentinel.
                putBoolean(name, DietTracker.getPreviousWeekCount(context) != -1 ? false : true);

				break;

            case "WeightIsNotInputLastMonth":
                putBoolean(name, DietTracker.getLastMonthCount(context) != -1 ? false : true);

				break;



            case "StepsDiffPercentFromAverage":

                // The average is compared with today's count from 17:00 onward and with
                // getDailyData(context, 1) before 17:00. This is the same cutoff that
                // YesterdayOrToday uses to choose its wording.
                final int averageSteps = PedometerDao.getAverageSteps(context, 30);

                final Calendar now = Calendar.getInstance();

                int todaySteps = 0;
                if (now.get(Calendar.HOUR_OF_DAY) >= 17) {
                    final PedometerData data = PedometerDao.getTodayData(context);
                    if (data != null) {
                        todaySteps = data.getStep();
                    }
                } else {
                    final PedometerData data = PedometerDao.getDailyData(context, 1);
                    if (data != null) {
                        todaySteps = data.getStep();
                    }
                }

                // The ratio is rounded to two decimals before multiplying by 100, so results move
                // in whole percents. For example, 8000 steps against 6000 gives 1.33 and so 133. A
                // zero or missing count on either side gives null.
                if (averageSteps > 0 && todaySteps > 0) {
                    final BigDecimal average = new BigDecimal(averageSteps);
                    final BigDecimal today = new BigDecimal(todaySteps);
                    putNumber(name, today.divide(average, 2, BigDecimal.ROUND_HALF_UP)
                            .multiply(new BigDecimal(100)).floatValue());
                } else {
                    putNumber(name, null);
                }

				break;



            case "YesterdayOrToday":
                // 17時以降は「今日」、それより前は「昨日」と返す
                Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                if (hour < 17) {
                    putString(name, "昨日");
                } else {
                    putString(name, "今日");
                }
				break;

            case "SleepableMinutes":
                final long sleepableMinutes = DietTracker.getNextSlotTime(context);
                if (sleepableMinutes != -1L) {
                    putNumber(name, Float.valueOf((float) sleepableMinutes));
                } else {
                    putNumber(name, null);
                }
				break;

            case "SleepableTime":
                // As in SleepableMinutes, -1 is published as null. Any other value under 60
                // gives "30分". Any remainder adds "半", so 90 and 100 both give "1時間半", and 120
                // gives "2時間".
                final long secondSleepableMinutes = DietTracker.getNextSlotTime(context);
                // m holds whole hours and s the remaining minutes, e.g. 150 gives m=2 and s=30,
                // which becomes "2時間半".
                final long m = secondSleepableMinutes / 60;
                final long s = secondSleepableMinutes % 60;
                final StringBuilder sleepableTime = new StringBuilder();
                if (m > 0) {
                    sleepableTime.append(Long.toString(m));
                    sleepableTime.append("時間");
                    if (s != 0) {
                        sleepableTime.append("半");
                    }
                } else {
                    sleepableTime.append("30分");
                }
                if (secondSleepableMinutes != -1L) {
                    putString(name, sleepableTime.toString());
                } else {
                    putString(name, null);
                }
				break;

        }
	}
}
