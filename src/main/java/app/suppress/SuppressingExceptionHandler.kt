/*
 * Attaches suppressed exceptions with Throwable.addSuppressed when the SDK level, read by
 * reflection, is at least 19 or unknown; otherwise it delegates to ThrowableSuppressor.
 */
package app.suppress

import app.exception.ThrowableSuppressor

abstract class SuppressingExceptionHandler : ThrowableSuppressor() {
  override fun addSuppressed(cause: Throwable, exception: Throwable) {
    when {
      SdkVersionHolder.isSdkAtLeast(19) -> cause.addSuppressed(exception)
      else -> super.addSuppressed(cause, exception)
    }
  }

  private object SdkVersionHolder {

    /**
     * Read once, when the holder object is first used.
     */
    val sdkInt: Int? = getSdkInt()

    // SDK バージョンが取れない場合も true とする
    val isSdkAtLeast: (Int) -> Boolean = { sdkInt == null || sdkInt >= it }

    @JvmName("readSdkInt")
    fun getSdkInt(): Int? = try {
      val buildVersionClazz = Class.forName("android.os.Build\$VERSION")
      val sdkIntField = buildVersionClazz.getField("SDK_INT")
      sdkIntField.get(null) as? Int
    } catch (throwable: Throwable) {
      // Zero or negative readings are discarded like failures, and failures include Class.forName
      // throwing where android.os.Build is absent. For example, a reading of 18 fails
      // isSdkAtLeast(19).
      null
    }?.takeIf { it > 0 }
  }
}
