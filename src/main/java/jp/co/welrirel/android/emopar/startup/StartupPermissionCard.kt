/*
 * A card that inflates its own permission layout and shows one of two looks: pending, with the
 * button active, or done, with the info group shown and the button disabled. Owners switch the
 * look with setDone and wire the button with setOnSettingClickListener.
 */
package jp.co.welrirel.android.emopar.startup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.cardview.widget.CardView
import jp.co.welrirel.android.emopar.R

class StartupPermissionCard : CardView {

    init {
        // Attaches the layout as children of this card, which is what lets setDone and
        // setOnSettingClickListener find mask, permissionInfo and doButton.
        inflate(context, R.layout.adapter_startup_permission_card, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setDone(done: Boolean) {
        val mask = findViewById<View>(R.id.mask)
        val permissionInfo = findViewById<ViewGroup>(R.id.permissionInfo)
        val doButton = findViewById<Button>(R.id.doButton)

        if (done) {
            mask.alpha = 0.3f
            permissionInfo.visibility = View.VISIBLE
            doButton.isEnabled = false
        } else {
            mask.alpha = 1f
            // INVISIBLE rather than GONE keeps the info group's space, so the card keeps its size
            // in both states.
            permissionInfo.visibility = View.INVISIBLE
            doButton.isEnabled = true
        }
    }

    fun setOnSettingClickListener(listener: View.OnClickListener) {
        val doButton = findViewById<Button>(R.id.doButton)
        doButton.setOnClickListener(listener)
    }
}
