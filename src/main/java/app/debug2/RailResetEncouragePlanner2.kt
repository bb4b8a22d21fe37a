/*
 * Provides only a title and key; opening this debug item does nothing.
 */
package app.debug2

import android.content.Context

class RailResetEncouragePlanner2(context: Context) : DebugItem(context) {
  override fun getTitle(): String {
    return "電車の再設定促し"
  }

  override fun getKey() = "RailResetEncourage"

  override fun showDialog() {
  }
}
