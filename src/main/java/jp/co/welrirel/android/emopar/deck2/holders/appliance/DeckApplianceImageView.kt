/*
 * Clips the image to a rectangle whose top two corners are rounded by radius. The clip path is
 * rebuilt whenever radius is set or the view's size changes, and onDraw applies it before the
 * image is drawn.
 */
package jp.co.welrirel.android.emopar.deck2.holders.appliance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class DeckApplianceImageView(context: Context, attrs: AttributeSet) :
    ImageView(context, attrs) {
    var radius = 0f
        set(value) {
            field = value
            updateClipPath()
        }
    var path: Path? = null

    private fun updateClipPath() {
        if (radius <= 0) {
            path = null
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        path = Path().apply {
            addRoundRect(RectF(0f, 0f, w, h), radius, radius, Path.Direction.CW)
            // Both shapes wind clockwise, so their union squares off the bottom corners. For
            // example, with radius 12 and height 100 the plain rectangle covers y 12 to 100, so
            // only the top corners stay rounded.
            addRect(0f, radius, w, h, Path.Direction.CW)
        }
    }

    override fun onDraw(canvas: Canvas) {
        path?.let {
            canvas.clipPath(it)
        }
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updateClipPath()
    }
}
