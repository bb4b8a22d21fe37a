/*
 * Decides whether a flip cover or a magic cover is open. getFlipType picks the cover kind from the
 * version manager value and the board name, and isFlipOpen uses that kind to choose which settings
 * check applies. Each check then reads the lid state from the window manager by reflection.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.os.Build;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

public abstract class FlipCover {
    private static final int FLIP_TYPE_UNKNOWN = 0;
    private static final int FLIP_TYPE_LIGHT = 1;
    private static final int FLIP_TYPE_MAGIC_COVER = 2;



    /**
     * カバーの種別を返す。
     *
     * フリップカバー: FLIP_TYPE_LIGHT
     * マジックカバー: FLIP_TYPE_MAGIC_COVER
     * 非対応: FLIP_TYPE_UNKNOWN
     * @return カバーの種別
     */
    public static int getFlipType() {
        // The order matters: 8 and above is unknown, then the named board is unknown, 4 to 7 is
        // magic cover, 1 to 3 is flip cover, and anything below 1 is unknown. For example, 5 on
        // any other board gives magic cover.
        final int mOsVersion = EditionUtility.getVersion();
        if (mOsVersion >= 8) {
            return FLIP_TYPE_UNKNOWN;
        } else if (Build.BOARD.equals("Johnny")) {
            return FLIP_TYPE_UNKNOWN;
        } else if (mOsVersion >= 4) {
            return FLIP_TYPE_MAGIC_COVER;
        } else if (mOsVersion >= 1) {
            return FLIP_TYPE_LIGHT;
        }
        return FLIP_TYPE_UNKNOWN;
    }

    /**
     * 設定値"flip_cover"が1であるかを返す。
     * @return フリップカバー設定が有効な場合true
     */
    public static boolean isFlipCoverEnabled(){
        boolean isEnabled = false;

        // Only a value of exactly 1 enables the flip cover; any other value leaves it disabled.
        if(1 == SettingsWrapper.getIntSetting("flip_cover", 0)){
            isEnabled = true;
        }
        return isEnabled;
    }


    /**
     * フリップカバー設定が有効な場合のみ、{@link #isLidOpen()}の結果を返す。
     * 無効な場合はfalseを返す。
     */
    private static boolean isFlipCoverOpen() {
        if (!isFlipCoverEnabled()) return false;
        return isLidOpen();
    }
    /**
     * 設定値"flip_magic_cover_type"が"2"の場合のみ、{@link #isLidOpen()}の結果を返す。
     * それ以外の場合はfalseを返す。
     */
    private static boolean isMagicCoverOpen(Context context) {
        if (!"2".equals(
                SettingsWrapper.getStringSetting(context.getContentResolver(), "flip_magic_cover_type")
        )) return false;
        return isLidOpen();
    }

    /**
     * カバー種別に応じて、フリップカバーまたはマジックカバーの状態を返す。
     */
    public static boolean isFlipOpen(Context context){
        // Every other type, unknown included, goes to the magic cover check, which still requires
        // its setting to be 2.
        if (getFlipType() == FLIP_TYPE_LIGHT) {
            return isFlipCoverOpen();
        } else {
            return isMagicCoverOpen(context);
        }
    }

    /**
     * フリップカバーの開閉状態を取得する。
     *
     * @return フリップカバーの開閉状態。
     */
    public static boolean isLidOpen() {
        boolean open = false;
        try {
            // getLidState is hidden and gone from newer platforms, so it is looked up by name.
            int lidState = (Integer) IWindowManager.class.getMethod("getLidState")
                .invoke(WindowManagerGlobal.getWindowManagerService());

            // A lid state of 0 counts as open; any other value, or a failed reflective lookup,
            // leaves open at false.
            open = (0 == lidState);

        } catch (ReflectiveOperationException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
        return open;
    }
}
