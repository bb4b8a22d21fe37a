/*
 * Shows a fixed label with the line name stored under "estimated_line" in an image-only view. Both
 * getIntent and createSettingsIntent open RailRouteSettingActivity.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.preference.railroute.RailRouteSettingActivity;

import settings.AppPreferences;

/**
 * 推定路線を表示するガジェット
 */
public class RailEstimationGadget extends SupporterGadget {

    /**
     * コンストラクタ
     *
     * @param ctx コンテキスト
     */
    public RailEstimationGadget(Context ctx) {
        super(ctx);
    }

    @Override
    public void onResume() {
        // Read fresh on each onResume; it is used as the view's sub text and as the third setViews
        // argument.
        String sub = AppPreferences.getInstance().getString("estimated_line");
        String label = getContext().getString(R.string.lang_seu_all_stop);

        RemoteViews views =
                RemoteViewsProvider.createImageOnly(getContext(), null, label, sub, null);
        setViews(views, label, sub);
    }

    @Override
    public Intent getIntent() {
        return new Intent(getContext(), RailRouteSettingActivity.class);
    }

    @Override
    public String getGadgetName() {
        return "RailEstimation";
    }

    @Override
    public PendingIntent createSettingsIntent() {
        // Request code 0 and FLAG_IMMUTABLE, so an equal existing PendingIntent is reused and
        // cannot be altered by whoever holds it.
        return PendingIntent.getActivity(getContext(), 0, getIntent(),
                PendingIntent.FLAG_IMMUTABLE);
    }

}
