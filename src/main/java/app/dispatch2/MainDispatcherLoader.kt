/*
 * Builds the main-looper dispatcher once, when the object is first used, and yields null if
 * construction throws. createHandler makes an asynchronous Handler by reflection, or a plain one.
 */
package app.dispatch2

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatcherLoader {
  val main: MainDispatcherBase? =
    runCatching { DownloadCallback(createHandler(Looper.getMainLooper(), true)) }.getOrNull()

  @Volatile
  private var choreographer: Choreographer? = null

  fun createHandler(looper: Looper, async: Boolean): Handler {
    if (async) {
      val factory = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
      // The receiver is null because createAsync is static. Outside runCatching, a missing method
      // throws to the caller.
      return factory.invoke(null, looper) as Handler
    }
    return Handler(looper)
  }

}
