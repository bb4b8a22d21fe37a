/*
 * Reads four weekly step summaries that are precomputed under PedometerPlanner keys in
 * AppPreferences. The busiest day is reported as a string and the other three as numbers.
 */
package app.collector;

import android.content.Context;

import settings.AppPreferences;

/**
 * 歩数グラフ変数群
 * 
 */
public class PedometerWeekProvider extends AbstractDataCollector {

	/**
	 * コンストラクタ
	 */
	PedometerWeekProvider(Context context) {
		// 1週歩数最大日
		addVariable(ValueType.String, "PedometerWeekMaxDay");
		// 1週歩数最大
		addVariable(ValueType.Number, "PedometerWeekMaxStep");
		// 1週歩数平均
		addVariable(ValueType.Number, "PedometerWeekAveStep");
		// 1週歩数平均比率
		addVariable(ValueType.Number, "PedometerWeekAveStepDiff");
	}

	/**
	 * 歩数グラフ変数群の更新
	 * 
	 * @param variableName
	 *            変数名
	 */
	@Override
	void loadVariable(String variableName, String... options) {

		// アプリプリファレンスのインスタンス化
		AppPreferences appPref = AppPreferences.getInstance();

		// 1週歩数最大日
		if (variableName.equals("PedometerWeekMaxDay"))
			putString(variableName, appPref.getString("PedometerPlanner_KEY_WEEK_MAX_DAY"));

		// 1週歩数最大
		else if (variableName.equals("PedometerWeekMaxStep"))
			putNumber(variableName, appPref.getFloat("PedometerPlanner_KEY_WEEK_MAX_STEP"));

		// 1週歩数平均
		else if (variableName.equals("PedometerWeekAveStep")) {
			// Casting through int drops the fraction, e.g. 4321.8 becomes 4321.0; the other weekly
			// values pass through unrounded.
			float value = (int)appPref.getFloat("PedometerPlanner_KEY_WEEK_AVE_STEP");
			putNumber(variableName, value);
		}

		// 1週歩数平均比率
		else if (variableName.equals("PedometerWeekAveStepDiff"))
			putNumber(variableName, appPref.getFloat("PedometerPlanner_KEY_WEEK_AVE_STEP_DIFF"));
	}
}
