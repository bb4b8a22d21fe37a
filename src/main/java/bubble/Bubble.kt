/*
 * Base class for prompt bubbles. The main constructor recolours the message and picks the icon and
 * colour from the style number. Subclasses supply isCompleted and may supply an intent and an
 * onAction hook. The no-argument constructor leaves message null and style 0.
 */
package bubble

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import jp.co.welrirel.android.emopar.R

abstract class Bubble {

    var message: String? = null
    /** @ColorRes */
    var colorRes: Int = 0
        private set
    /** @DrawableRes */
    private var iconRes: Int = 0
    /**
     * 1〜4 以外ではアイコン・色なし
     */
    var style: Int = 0
        private set
    var count: Int = 0

    constructor(context: Context, message: String?, style: Int) {
        // getColor returns ARGB, so %08x gives eight hex digits and substring(2) drops the alpha.
        // For 0xFF112233 this gives "ff112233", then "112233", so #888888 becomes #112233.
        val strColor = String.format("%08x", context.getColor(R.color.color_CA0002))
        val color = strColor.substring(2)
        // メッセージ中の #888888 をテーマ色に置き換える
        this.message = if (message == null) "" else message.replace("#888888", "#$color")
        applyStyle(style)
    }

    constructor() {

    }

    fun getIconRes(): Int = iconRes

    open fun getIntent(): Intent? {
        return null
    }

    abstract val isCompleted: Boolean

    /**
     * Styles 1 and 4 share the flag icon and colour, while 2 and 3 share a colour but differ in
     * icon. Any other value clears both to 0.
     */
    fun applyStyle(style: Int) {
        this.style = style
        when (style) {
            1 -> {
                this.iconRes = R.drawable.img_cell_flag
                this.colorRes = R.color.color_DD826E
            }
            2 -> {
                this.iconRes = R.drawable.img_cell_pen
                this.colorRes = R.color.color_B9C2CE
            }
            3 -> {
                this.iconRes = R.drawable.img_cell_hart
                this.colorRes = R.color.color_B9C2CE
            }
            4 -> {
                this.iconRes = R.drawable.img_cell_flag
                this.colorRes = R.color.color_DD826E
            }
            else -> {
                this.iconRes = 0
                this.colorRes = 0
            }
        }
    }

    open fun onAction(activity: AppCompatActivity) {
    }
}
