/*
 * Asks the user to finish setup, picking its text and tap target by whether PreferenceStore
 * reports a pending restore. onResume and getIntent each create their own PreferenceStore and
 * query it separately. The label and the target therefore match only while that state holds
 * between the two calls. createSettingsIntent wraps the result of getIntent in an immutable
 * PendingIntent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.recommend;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;

/**
 * 設定を促すガジェット。
 *
 */
public class RecommendGadget extends SupporterGadget {

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public RecommendGadget(Context context) {
        super(context);

    }

    @Override
    public void onResume() {
        // A new store is created on every call, so the pending-restore state is read fresh each
        // time.
        PreferenceStore store = new PreferenceStore(getContext());
        String label;
        if (store.isPendingRestore()) {
            label = getContext().getResources().getString(R.string.lang_seu_need_backup_restore);
        } else {
            label = getContext().getResources().getString(R.string.lang_seu_need_settings);
        }

        String settingPhraseText = getContext().getResources().getString(R.string.lang_seu_all_set);
        RemoteViews views =
                RemoteViewsProvider.createImageOnly(getContext(), null, label, null,
                        settingPhraseText);
        // Passes only the views, through updateViews rather than setViews.
        updateViews(views);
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
        // With a restore pending, this returns a VIEW intent for a store page URI; otherwise it
        // returns an explicit intent to EmoparSettingActivity.
        if (new PreferenceStore(getContext()).isPendingRestore()) {
            Uri uri = Uri.parse("market://details?id=jp.co.welrirel.android.emopar");
            return new Intent(Intent.ACTION_VIEW, uri);
        }

        return new Intent(getContext(), EmoparSettingActivity.class);
    }

    @Override
    public String getGadgetName() {
        return "Recommend";
    }

    @Override
    public PendingIntent createSettingsIntent() {
        // Request code 0 with an equal intent returns the existing PendingIntent, and
        // FLAG_IMMUTABLE keeps holders from changing the wrapped intent.
        return PendingIntent.getActivity(getContext(), 0, getIntent(),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
