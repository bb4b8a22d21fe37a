/*
 * Helpers that apply app-wide display settings to Android views and system state. For the theme,
 * getThemeMode turns a stored string choice into an AppCompat night-mode number. applyThemeMode
 * sets that number as the default night mode and also sends it as a broadcast extra, while
 * broadcastThemeMode only sends it. The other functions tint the action bar back icon white,
 * measure the status bar height from display sizes minus any cutout top, and pad a view's bottom
 * by the cutout's safe bottom inset.
 */
@file:JvmName("AppThemeKt")

package app.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import jp.co.welrirel.android.emopar.R

/**
 * アクションバー戻るボタン用アイコンを適用
 */
fun applyActionBarIcon(context: Context?, actionBar: ActionBar?) {
    // Does nothing unless both the context and the action bar are non-null. The up button is
    // enabled before the icon is loaded, so it stays enabled even when the drawable lookup returns
    // null.
    context?.let { context ->
        actionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            val drawable = ResourcesCompat.getDrawable(context.resources,
                    R.drawable.ic_back_material_light,null)
            drawable?.let {
                // SRC_ATOP keeps the icon's shape and replaces its color with white.
                it.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                actionBar.setHomeAsUpIndicator(it)
            }

            return
        }
    }
}

/**
 * テーマ設定の適用
 */
fun applyThemeMode(prefs: SharedPreferences, context: Context? = null) {
    val mode = getThemeMode(prefs)
    AppCompatDelegate.setDefaultNightMode(mode)
    // The default night mode is set before the broadcast is sent; with a null context only the
    // local mode changes.
    sendThemeModeBroadcast(mode, context)
}

fun broadcastThemeMode(prefs: SharedPreferences, context: Context?) {
    val mode = getThemeMode(prefs)
    sendThemeModeBroadcast(mode, context)
}

fun sendThemeModeBroadcast(mode: Int, context: Context?) {
    context?.let {
        val intent = Intent("jp.co.welrirel.android.emopa.overlayservice.action.change_app_mode_status")
        intent.putExtra("EXTRA_MODE", mode)
        it.sendBroadcast(intent)
    }
}

/**
 * A stored "0" or a missing key gives -1 (follow system), "1" gives 1 (no), and "2" gives 2 (yes);
 * any other string also falls back to -1.
 */
fun getThemeMode(prefs: SharedPreferences): Int {
    var mode = -1   //AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    when (prefs.getString("preference_app_theme_mode", "0")) {
        "0" -> mode = -1    //AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        "1" -> mode = 1             //AppCompatDelegate.MODE_NIGHT_NO
        "2" -> mode = 2              //AppCompatDelegate.MODE_NIGHT_YES
    }
    return mode
}

/**
 * ステータスバーの高さを取得します。
 *
 * @return ステータスバーの高さ（単位px）
 */
fun getStatusBarOverlapHeight(activity: Activity): Int {
    val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val disp = wm.defaultDisplay
    val realSize = Point()
    disp.getRealSize(realSize)
    val dispSize = Point()
    disp.getSize(dispSize)
    // Space the system takes outside the app area; for example, a real height of 2280 px and a
    // usable height of 2200 px gives 80.
    val sh1 = realSize.y - dispSize.y

    // ノッチがある場合は、上記の値から
    // 描画領域外（DisplayCutoutのtop）を除いて調整する。
    var displayCutoutTopInset = 0

    // rootWindowInsets is null while the decor view is not attached, and then nothing is
    // subtracted.
    val rootWindowInsets = activity.window.decorView.rootWindowInsets
    val displayCutout = rootWindowInsets?.displayCutout
    if (displayCutout != null) {
        displayCutoutTopInset = displayCutout.safeInsetTop
    }

    // With 80 px from above and a cutout safe top of 30 px, the result is 50.
    return sh1 - displayCutoutTopInset
}

/**
 * ノッチ（DisplayCutout）のbottom分のPaddingを設定するリスナーを登録する。
 */
fun applyBottomInsetPadding(view: View) {
    view.setOnApplyWindowInsetsListener { v, insets ->
        applyBottomCutoutInsets(
                view,
                v,
                insets
        )
    }
}

/**
 * ノッチによる影響があるbottomを適用する
 */
private fun applyBottomCutoutInsets(
        view: View,
        target: View,
        windowInsets: WindowInsets
): WindowInsets {

    //bottomCutoutの高さのみを適用
    windowInsets.displayCutout?.let { displayCutout ->
        view.setPadding(0, 0, 0, displayCutout.safeInsetBottom)
    }
    // The insets are returned as they came in. When a cutout exists, the left, top and right
    // padding are set to 0; when there is none, the padding is left as it was.
    return windowInsets
}
