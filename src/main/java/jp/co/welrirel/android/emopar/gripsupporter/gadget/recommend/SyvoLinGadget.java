/*
 * Reads the recommendation id stored under "KeySyvoLinId" and matches it by name against
 * SyvoLinPlanner.RECOMMENDERS. The match supplies both the launch intent and the label. getViews
 * is overridden directly, so the view is rebuilt on every call instead of in onResume.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.recommend;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.planner.recommend.SyvoLinPlanner;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import syvolin.FeatureRecommendation;

import settings.AppPreferences;

/**
 * おすすめ機能を表示するガジェット。
 *
 */
public class SyvoLinGadget extends SupporterGadget {

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public SyvoLinGadget(Context context) {
        super(context);

    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.gadgetn_other;
    }

    @Override
    public Intent getIntent() {
        String tag = AppPreferences.getInstance().getString("KeySyvoLinId");
        // The first recommender whose name equals the tag wins; a null or unmatched tag returns
        // null, since equals is called on the name.
        for (FeatureRecommendation recommender : SyvoLinPlanner.RECOMMENDERS) {
            if (recommender.getName().equals(tag)) {
                return recommender.createIntent(getContext());
            }
        }
        return null;
    }

    @Override
    public String getGadgetName() {
        return "SyvoLin";
    }

    @Override
    public RemoteViews getViews() {
        String tag = AppPreferences.getInstance().getString("KeySyvoLinId");
        String label = "";
        // This loop has no break, so if several names match, the last one's message is used; with
        // no match, the label stays empty.
        for (FeatureRecommendation recommender : SyvoLinPlanner.RECOMMENDERS) {
            if (recommender.getName().equals(tag)) {
                label = recommender.getMessage(getContext());
            }
        }

        return RemoteViewsProvider.createImageOnly(getContext(), null, label, null, getContext()
                .getString(R.string.lang_seu_all_set));
    }
}
