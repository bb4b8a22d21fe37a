/*
 * Debug option that inverts EventInfo2Download.useStaging on each toggle and reports the new
 * state: 検証用 when staging is on, 商用 otherwise.
 */
package app.debug

import android.content.Context
import app.download3.EventInfo2Download

class EventDebugItem : ServerOption() {
    override fun toggle(context: Context) {
        EventInfo2Download.useStaging = !EventInfo2Download.useStaging
        showServerChangedToast(context, getTitle(), getMode())
    }

    override fun getTitle(): String {
        return "イベント"
    }

    override fun getMode(): String {
        return if (EventInfo2Download.useStaging) "検証用" else "商用"
    }
}
