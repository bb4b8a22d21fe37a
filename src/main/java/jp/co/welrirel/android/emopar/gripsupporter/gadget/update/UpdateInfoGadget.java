/*
 * Prompts the user to update the app. The card shows an updating notice, a touch-to-update hint
 * and the installed version name, and tapping it opens an update information page through
 * ACTION_VIEW. The version name is looked up once in the constructor and reused on every onResume.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

/**
 * ソフト更新.
 */
public class UpdateInfoGadget extends SupporterGadget {

    /**
     * バージョン名.
     */
    private String versionName = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public UpdateInfoGadget(final Context context) {
        super(context);

        final PackageManager manager = getContext().getPackageManager();
        // Any exception from the package lookup is swallowed and versionName stays null. String
        // concatenation in onResume then appends the text null.
        try {
            versionName = manager.getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            // 取得できない場合は何も行わない
        }
    }

    @Override
    public void onResume() {
        String version = getContext().getString(R.string.this_version) + versionName;
        RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(),
                null,
                getContext().getString(R.string.now_updating)
                + "\n"
                + getContext().getString(R.string.touch_to_update),
                null,
                version,
                true);

        // The two speech texts are the notice and the hint, split the same way as the two joined
        // lines on the card.
        String ttsText1 = getContext().getString(R.string.now_updating);
        String ttsText2 = getContext().getString(R.string.touch_to_update);

        setViews(views, ttsText1, ttsText2);
    }

    @Override
    protected String getFullScreenWallpaper() {
        // 更新壁紙
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    protected String getText() {
        return "update";
    }

    @Override
    protected int getIconResId() {
        // 更新のアイコン
        return R.drawable.stat_notify_update;
    }

    @Override
    public Intent getIntent() {
        // クリックすると更新情報ページを開く
        return new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://updates.example/update/all/"));
    }

    @Override
    public String getGadgetName() {
        return "UpdateInfo";
    }

}
