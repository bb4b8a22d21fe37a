/*
 * Opening this debug item shows no dialog. It casts store to PhotopaPlanner and sends it a Photopa
 * bundle with a fixed detected class and a photo date exactly one day before now.
 */
package app.debug2

import android.content.Context
import android.os.Bundle
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.planner.photopa.PhotopaPlanner

class PhotopaSpeechPlanner(context: Context) : DebugItem(context) {
  override fun getTitle(): String {
    return "フォトパ そういえば発話"
  }

  override fun getKey() = "Photopa"

  override fun showDialog() {
    val planner = store as PhotopaPlanner
    val args = Bundle().apply {
      putString("DetectedClass", "ロボホン")
      putLong("DATE_TAKEN", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
    }
    planner.onNamedBundle("Photopa", args)
  }
}
