/*
 * Reports the title of the recommended feature whose name matches the id stored in AppPreferences,
 * or an empty string when none matches.
 */
package app.collector;

import android.content.Context;

import syvolin.FeatureRecommendation;
import jp.co.welrirel.android.emopar.brain.planner.recommend.SyvoLinPlanner;
import settings.AppPreferences;

/**
 * おすすめ機能変数の提供を行うクラス
 */
public class SyvoLinCollector extends AbstractDataCollector {

    private Context context;

    /**
     * コンストラクタ
     * @param context
     */
    SyvoLinCollector(Context context) {
        this.context = context;
        addVariable(ValueType.String, "RecommendFeature");
    }

    @Override
    void loadVariable(String key, String... options) {

        if ("RecommendFeature".equals(key)) {
            String recommendFeatureId = AppPreferences.getInstance().getString(
                    "KeySyvoLinId");
            String recommendTalk = "";
            // The loop does not stop at a match, so if several recommenders share the name, the
            // last one's title is used.
            for (FeatureRecommendation recommend : SyvoLinPlanner.RECOMMENDERS) {
                if (recommend.getName().equals(recommendFeatureId)) {
                    recommendTalk = recommend.getTitle(context);
                }
            }
            this.putString(key, recommendTalk, options);
        }
    }
}
