/*
 * Decodes images from app assets or from file paths, subsampling during the decode so that large
 * images are not loaded at full resolution; by default the target size is the full physical
 * screen. Each decode makes two passes: a bounds-only pass reads the image's dimensions,
 * calculateInSampleSize picks a reduction factor, and a second pass decodes the pixels with that
 * factor.
 */
package app.background;

import app.util.DebugLog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmapデータ取得
 */
public abstract class ScaleDownBitmap {
    /**
     * Assetsフォルダから画像を読み込む。画像のサイズが大きい時はロード時にサイズを縮小する
     *
     * @param context Context
     * @param r Resources
     * @param filePath ファイルパス
     * @return Bitmap
     * @exception IOException file read error
     */
    public static Bitmap decodeScaledFromAssets(Context context, Resources r, String filePath) throws IOException {
        // getRealSize returns the full display size, including system bar areas, in the current
        // orientation.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return decodeFromAssets(r, filePath, size.x, size.y);
    }

    /**
     * filesフォルダから画像を読み込む。画像のサイズが大きい時はロード時にサイズを縮小する
     *
     * @param filePath ファイルパス
     * @param context コンテキスト
     * @return Bitmap
     */
    public static Bitmap decodeScaledFromFile(Context context, String filePath) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();  // screen resolution
        windowManager.getDefaultDisplay().getRealSize(size);
        return decodeFromFile(filePath, size.x, size.y);
    }

    /**
     * Returns the smallest integer factor at which at least one scaled dimension fits the request;
     * it is never below 1. Example: a 4000x3000 image requested at 1080x2340 gives 3000>2340 and
     * 4000>1080 at factor 1, then 1500>2340 fails at factor 2, so the result is 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 画像の縦横サイズを取得
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // 大きい時は縮小設定にする
        while (height / inSampleSize > reqHeight && width / inSampleSize > reqWidth) {
            inSampleSize++;
        }

        DebugLog.debugLog("ScaleDownBitmap",
                "calculateInSampleSize() reqWidth=" + reqWidth + ", reqHeight=" + reqHeight +
                        ", width=" + width + ", height=" + height + ", inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * filesフォルダから画像を読み込む。画像のサイズが大きい時はロード時にサイズを縮小する
     *
     * @param reqWidth 画像の横サイズ
     * @param reqHeight 画像の縦サイズ
     * @param filePathId ファイルパスのID
     * @return Bitmap
     */
    public static Bitmap decodeFromFile(String filePathId, int reqWidth, int reqHeight) {
        DebugLog.debugLog("ScaleDownBitmap", "decodeFromFile() filePathId=" + filePathId + ", reqWidth=" + reqWidth + ", reqHeight=" + reqHeight);
        // 画像のサイズをロードして計算する
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated; if the file cannot be read they stay negative, so the factor stays 1.
        BitmapFactory.decodeFile(filePathId, options);

        // サイズを計算しInSampleSizeをセットする
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Bitmapを生成する
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePathId, options);

    }

    /**
     * Assetsフォルダから画像を読み込む。画像のサイズが大きい時はロード時にサイズを縮小する
     *
     * @param resources Resources
     * @param reqWidth 縦横サイズ（横)
     * @param reqHeight 縦横サイズ（縦）
     * @param filePath ファイルのパス
     * @return Bitmap
     * @exception IOException ファイル読み込みエラー
     */
    public static Bitmap decodeFromAssets(Resources resources, String filePath, int reqWidth, int reqHeight)
            throws IOException {
        DebugLog.debugLog("ScaleDownBitmap", "decodeFromAssets() filePath=" + filePath + ", reqWidth=" + reqWidth + ", reqHeight=" + reqHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = null;
        options.inJustDecodeBounds = true;
        // The asset is opened a second time below because the bounds pass has already consumed the
        // first stream.
        inputStream = resources.getAssets().open(filePath);
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        inputStream = resources.getAssets().open(filePath);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        return bitmap;
    }
}
