package app.gadget;

import jp.co.welrirel.android.emopar.R;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import settings.AppPreferences;

/**
 * VIVID 用のガジェット表示クラス
 */
public abstract class GadgetView {

    /** Listener */
    public interface Listener {
        /**
         * onSelect receives the layout ID sent with the selection message; onHide takes no
         * argument.
         */
        void onSelect(int layoutId);
        void onHide();
    }

    /** デコレーションタイプ */
    public enum DecorateType {
        WHITE, BLACK, HALF,
    }

    /*
     * true の場合 RemoteGadgetView を、false の場合 VividGadgetView (プロセス内表示) を生成する
     */
    private static final boolean useVividView = true;

    /** Context */
    protected final Context context;
    /** ウィジェット ID */
    protected final int   widgetId;
    /** リスナ */
    protected final Listener listener;

    /**
     * @param context Context
     * @param widgetId Widget ID
     * @param listener リスナ
     */
    public GadgetView(Context context, int widgetId, Listener listener) {
        this.context = context;
        this.widgetId = widgetId;
        this.listener = listener;
    }

    /**
     * 表示クラスを生成する
     * @param context Context
     * @param widgetId Widget ID
     * @param listener リスナ
     * @return 生成した GadgetView
     */
    public static GadgetView create(Context context, int widgetId, Listener listener) {
        // useVividView is a constant true, so this always returns a RemoteGadgetView; the
        // in-process VividGadgetView branch runs only if the constant is changed.
        if (useVividView) {
            return new RemoteGadgetView(context, widgetId, listener);
        }
        return new VividGadgetView(context, widgetId, listener);
    }

    /**
     * 更新を要求する
     */
    public abstract void requestUpdate();

    /**
     * 新しいガジェットを表示する。
     * @param gadgetContents GadgetContents
     * @param reason 表示理由
     * @param withoutElevate かけあがりの指定
     * @param isFullScreen true:フルスクリーン / false:フルスクリーンでない
     */
    public abstract void show(GadgetContents gadgetContents, GadgetViewer.ShowReason reason, int withoutElevate, boolean isFullScreen);

    /**
     * 有効・無効にする
     * @param enabled true:有効にする / false:無効にする
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * Decorate タイプを返す
     * @return 現在の Decorate タイプ
     */
    public abstract DecorateType getDecorateType();

    /**
     * 資源の解放を行う
     */
    public void release() {
    }

    /**
     * 位置を更新する。
     * @param posX X 座標
     * @param posY Y 座標
     */
    public abstract void updatePosition(int posX, int posY);

    /**
     * タイプを設定する。
     * @param decorateType 色を設定する。
     */
    public void setDecorateType(DecorateType decorateType) {
        // Only WHITE stores false; BLACK and HALF both store true under "VIVID_INVERT_ICON".
        // Overrides call this first, so the stored value is the requested type, before any
        // override they apply.
        AppPreferences.getInstance().putBoolean("VIVID_INVERT_ICON", (decorateType != GadgetView.DecorateType.WHITE));
    }

    /**
     * Intent を設定する。
     * @param intent Intent
     */
    public abstract void setIntent(Intent intent);

    /**
     * 最大輝度にするかどうかの設定
     * @param isMaximumBright
     */
    public abstract void setMaximumBright(boolean isMaximumBright);

    /**
     * 表示/非表示の設定
     * @param visibility
     */
    public abstract void setVisibility(int visibility);

    /**
     * ポジション変更
     * @param offsetX
     * @param offsetY
     */
    public abstract void moveTo(int offsetX, int offsetY);

    /**
     * アイコンのポジションを設定
     * @param offsetX
     * @param nearestTopOffset
     */
    public abstract void setIconPosition(int offsetX, int nearestTopOffset);;

    /**
     * RemoteViews の色を変更する。
     * @param views 対象となる RemoteViews
     * @param decorateType Decorate タイプ
     * @return 変更された RemoteViews
     */
    RemoteViews tintViews(RemoteViews views, DecorateType decorateType) {
        // Returns null when views is null. Otherwise it works on a clone, so the caller's
        // RemoteViews are never changed; for WHITE and HALF the clone comes back unaltered.
        RemoteViews remoteViews = null;
        if (views != null) {
            remoteViews = views.clone();
            if (decorateType == DecorateType.BLACK) {
                final Resources res = this.context.getResources();
                final int textColorBlack = res.getColor(R.color.gadget_black);
                final int textColorWhite = res.getColor(R.color.gadget_white);
                DebugLog.debugLog("VividGadgetView", String.format("Color: 0x%x", textColorBlack));

                // Most text rows turn black, but rec1Hlayout, rec2Hlayout and rec2Vlayout get the
                // white color instead.
                remoteViews.setTextColor(R.id.row1StringAnimLineLeft1, textColorBlack);
                remoteViews.setTextColor(R.id.row1StringAnimLineLeft2, textColorBlack);
                remoteViews.setTextColor(R.id.row1StringAnimLineRight1, textColorBlack);
                remoteViews.setTextColor(R.id.row2StringAnimLineLeft1, textColorBlack);
                remoteViews.setTextColor(R.id.row2StringAnimLineLeft2, textColorBlack);
                remoteViews.setTextColor(R.id.row2StringAnimLineRight1, textColorBlack);
                remoteViews.setTextColor(R.id.row2StringAnimLineRight2, textColorBlack);
                remoteViews.setTextColor(R.id.rec1Layout, textColorBlack);
                remoteViews.setTextColor(R.id.rec2Layout, textColorBlack);
                remoteViews.setTextColor(R.id.rec1Hlayout, textColorWhite);
                remoteViews.setTextColor(R.id.rec2Hlayout, textColorWhite);
                remoteViews.setTextColor(R.id.rec2Vlayout, textColorWhite);

                // Only the four rec1 layouts listed get the alternate background; any other layout
                // keeps its own background and only has its text recolored.
                int layoutId = remoteViews.getLayoutId();
                switch (layoutId) {
                case R.layout.suda_1stline_rec1_layout:
                case R.layout.suda_2ndline_rec1_layout:
                case R.layout.suda_3rdline_rec1_layout:
                case R.layout.suda_4thline_rec1_layout:
                    remoteViews.setInt(R.id.localGadget,
                            "setBackgroundResource",
                            R.drawable.common_gadget_background_jbk);
                    break;
                default:
                    break;
                }
            }
        }
        return remoteViews;
    }
}
