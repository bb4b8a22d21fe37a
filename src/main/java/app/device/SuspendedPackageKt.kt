@file:JvmName("SuspendedPackageKt")

package app.device

import android.content.Context

/**
 * アプリ一時停止チェック
 *
 * @param context コンテキスト
 * @return true:一時停止中 false:一時停止でない。
 */
fun isPackageSuspended(context: Context): Boolean {
    // Checks this app's own package; the no-argument form requires API 29.
    val packageManager = context.packageManager
    return packageManager.isPackageSuspended
}
