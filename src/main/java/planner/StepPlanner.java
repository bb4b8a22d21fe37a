/*
 * Scores step milestones: 20 when one was reached today or a new threshold in stepThresholds has
 * just been passed, 10 when the achievement rate is at least 100, else 0. Scoring requires the
 * consent flag and an enabled pedometer, and passing a new threshold saves it so the same
 * threshold scores only once.
 */
package planner;

import android.content.Context;

import app.consent.ConsentPreferenceManager;
import app.db.PedometerDao;

import emo.percent.EmoPercentStore;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.pedometer.PedometerPlanner;

/**
 * 歩数イベントの充足度を計算する。
 *
 */
public class StepPlanner extends BasePlanner {

    /**
     * Must stay in ascending order, because the loop stops at the first threshold above the total.
     */
    private static final List<Long> stepThresholds = Arrays.asList(
        100000L, 300000L, 500000L, 770000L, 1000000L, 1500000L,
        2000000L, 2500000L, 3000000L, 3500000L);

    public StepPlanner(Context context) {
        super(context);
    }

    /**
     * 全歩数に応じてイベント充足度を返す。
     * @param now 判定日時
     * @return 充足度 (高20, 低10, 未充足0)
     */
    public int scoreSteps(long now) {
        // 未設定の場合
        if (!ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(PedometerPlanner.class.getName()))
            return 0;
        // 無効になっている場合
        if (!PedometerDao.isPedometerEnabled(context))
            return 0;

        // 今日達成済の場合
        if (EmoPercentStore.isTenThousandStepsToday(context, now))
            return 20;

        // 歩数を取得
        long all = PedometerDao.getTotalSteps(context);
        // -1 means no new threshold was found.
        long tenThousand = -1L;
        long lastCount = EmoPercentStore.getTenThousandStepsCount(context);
        // Picks the highest threshold in the range (lastCount, all]; e.g. all = 520,000 and
        // lastCount = 300,000 selects 500,000, and the loop stops at 770,000.
        for (long count : stepThresholds) {
            if (lastCount < count && count <= all) {
                tenThousand = count;
            }
            if (all < count)
                break;
        }
        // 新たな節目を超えた場合は記録する
        if (lastCount < tenThousand) {
            // The saved threshold becomes lastCount for later calls, so the same threshold does
            // not score 20 again.
            EmoPercentStore.saveTenThousandSteps(context, tenThousand, now);
            return 20;
        }

        // 達成
        double r = PedometerDao.getAchievementRate(context, 0);
        return (100 <= r) ? 10 : 0;
    }
}
