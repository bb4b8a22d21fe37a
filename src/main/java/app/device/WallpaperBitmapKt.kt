/*
 * Reads the lock screen wallpaper as a bitmap, but only when READ_EXTERNAL_STORAGE is granted. The
 * result is null without that permission, when there is no lock wallpaper file, or when decoding
 * fails.
 */
@file:JvmName("WallpaperBitmapKt")

package app.device

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat

/**
 * ストレージアクセスの許可を確認
 */
fun hasStoragePermission(context: Context): Boolean {
    // 「重要な権限」
    val permission = Manifest.permission.READ_EXTERNAL_STORAGE
    return ContextCompat.checkSelfPermission(context,
            permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * 壁紙画像の読み出し
 */
fun loadWallpaperBitmap(context: Context): Bitmap? {
    var bmp: Bitmap? = null

    // 「重要な権限」アクセス許可を取得しているかチェックする
    if (hasStoragePermission(context)) {
        // 壁紙画像を取得
        val manager = WallpaperManager.getInstance(context)
        // ロック画面の壁紙を取得
        val fd = manager.getWallpaperFile(WallpaperManager.FLAG_LOCK)
        // use closes the file descriptor after decoding, even if decoding throws.
        fd?.use { fd ->
            bmp = BitmapFactory.decodeFileDescriptor(fd.fileDescriptor)
        }
    }

    return bmp
}
