/*
 * Frame layout that drops a touch gesture when its first down event lands outside a circle whose
 * center x, center y and radius all equal half the width.
 */
package jp.co.welrirel.android.emopar.deck2.holders.emolog

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class BubbleCustomView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x
            val y = event.y
            val center = (width / 2).toFloat()
            val dx = x - center
            val dy = y - center
            val distance = Math.hypot(dx.toDouble(), dy.toDouble())
            // With width 200, the circle is centered at (100, 100) with radius 100, so a tap at
            // (10, 10) is about 127 away and is rejected. Returning false on ACTION_DOWN means the
            // rest of that gesture is not delivered to this view.
            if (distance > center) {
                // バルーンの円外をタップされた場合はタッチイベントを処理しない
                return false
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
