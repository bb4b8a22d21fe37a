/*
 * Shows a full-screen background chosen from an Intent's extras: a downloaded file path, an asset
 * path, or a default asset when nothing has been shown yet. Each accepted request adds a fresh
 * FrameLayout on top of the container and puts a RevealImageView in it. The image is revealed with
 * a DiagonalClipShape and, if it is wider than the screen's aspect, panned sideways with the
 * shared ScreenAnimator. currentImage suppresses repeat requests, bgAnimator lets a newer image
 * stop the old pan, and currentLayout/previousLayout decide whose drawables a delayed handler task
 * clears.
 */
package app.background;

import app.util.DebugLog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class FullScreenBackground {

    private static final String TAG = "FullScreenBackground";
    private static final String EXTRA_BACKGROUND_DL = "ExtraBackgroundDl";
    private static final String EXTRA_BACKGROUND_ASSETS = "ExtraBackgroundAssets";
    private static final String EXTRA_BACKGROUND_DISABLE_ANIMATE = "ExtraBackgroundDisableAnimate";

    private Context context;
    private FrameLayout container;
    private Handler handler;
    /**
     * Shared singleton, so the image size registered here also affects any other user of it.
     */
    private ScreenAnimator screenHelper;
    /**
     * Holds the DL path or asset string that last decoded successfully; null until the first image
     * loads.
     */
    private String currentImage = null;
    private ObjectAnimator bgAnimator = null;
    private FrameLayout currentLayout = null;
    private FrameLayout previousLayout = null;

    public FullScreenBackground(Context context, FrameLayout container, Handler handler) {
        this.context = context;
        this.container = container;
        this.handler = handler;
        screenHelper = ScreenAnimator.getInstance(context);
    }

    @androidx.annotation.Nullable
    public static String getAssetImagePath(Context context, String path) {
        String result = null;
        if (isAssetsImage(path)) {
            AssetManager as = context.getResources().getAssets();
            final String FULLSCREEN_PATH = "fullscreen/";
            // The "assets:" prefix guaranteed by isAssetsImage means the colon exists, so this
            // keeps everything after the first colon.
            String fullscreenPath = path.substring(path.indexOf(":") + 1);
            DebugLog.debugLog(TAG, "getAssetsImage : " + fullscreenPath);
            try {
                for (String file : as.list("fullscreen")) {
                    if (file.equals(fullscreenPath)) {
                        return FULLSCREEN_PATH + fullscreenPath;
                    }
                }
                final String FULLSCREEN_NEWS_PATH = "fullscreen_news/";
                for (String file : as.list("fullscreen_news")) {
                    if (file.equals(fullscreenPath)) {
                        return FULLSCREEN_NEWS_PATH + fullscreenPath;
                    }
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static boolean isAssetsImage(String path) {
        DebugLog.debugLog(TAG, "isAssetsImage:" + path);
        // Throws NullPointerException for a null path.
        return path.startsWith("assets:");
    }

    /**
     * Reads previousLayout when it runs, not when it was posted, so a newer setImage call changes
     * which layout is cleared. Only drawables are cleared; the layout stays in the container.
     */
    private void releaseImages() {
        releaseImageViews(previousLayout);
    }

    /**
     * Clears only direct ImageView children, which is where setAnimation puts the image; a null
     * layout (no earlier image) is ignored.
     */
    private void releaseImageViews(final FrameLayout layout) {
        if (layout == null) {
            return;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView) {
                DebugLog.debugLog(TAG, "releaseImageView() release ImageView");
                ((ImageView) child).setImageDrawable(null);
            }
        }
    }

    // ダイアゴナルスワイプで画像を表示し、画面からはみ出す場合は背景をパン移動する
    private void setAnimation(final FrameLayout layout, final RevealImageView image, boolean disableAnimate) {
        // Relies on the image already holding a bitmap, so the caller must set it first; setImage
        // only calls this after a successful decode.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(layoutParams);
        // setImageBitmap wraps the bitmap in a BitmapDrawable, which makes this cast hold.
        BitmapDrawable drawable = ((BitmapDrawable)image.getDrawable());
        Bitmap bitmap = drawable.getBitmap();
        // Must run before isScaleByWidth, getScale and calcDuration, which all read the registered
        // size.
        screenHelper.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        // Panning is used only for images wider than the screen ratio, e.g. 2000×1000 on a
        // 1080×1920 screen.
        boolean isMotion = !disableAnimate && screenHelper.isScaleByWidth();
        if (isMotion) {
            // FIT_START fits the width at the top-left, and scaling from pivot (0,0) stretches it
            // to the screen height. In the 2000×1000 example the scale is about 3.56, so the image
            // is 3840 px wide and overflows to the right.
            image.setScaleType(ImageView.ScaleType.FIT_START);
            image.setPivotX(0);
            image.setPivotY(0);
            image.setScaleX(screenHelper.getScale());
            image.setScaleY(screenHelper.getScale());
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The reveal runs from 300 ms to 600 ms after this call.
        layout.addView(image);
        image.setDuration(300);
        image.setStartDelay(300);
        image.startReveal(new DiagonalClipShape());
        // Reset so a non-panning image leaves no old animator for the next setImage to cancel.
        bgAnimator = null;
        if (isMotion) {
            final int SPEED = 10; // [px]
            // With a 1380 px overflow offset and density 3 this gives 2760 × 1000 / 30 = 92000 ms.
            long duration = screenHelper.calcDuration(SPEED);
            bgAnimator = screenHelper.createLinearAnimator(image, ScreenAnimator.AnimationType.BG_MOTION_RIGHT, duration);
            // The pan waits until 1600 ms, a second after the reveal has finished.
            bgAnimator.setStartDelay(300 + 1300);
            bgAnimator.start();
            DebugLog.debugLog(TAG, "setAnimation() mBgAnimator.start: " + duration + "ms");
        }
        // 300 + 30 × 10 = 600 ms, when the reveal is complete and the new image covers the old
        // layout.
        handler.postDelayed(this::releaseImages, 300 + 30 * 10);
    }

    public String getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(String currentImage) {
        this.currentImage = currentImage;
    }

    /**
     * Called for each incoming Intent. A duplicate or missing request returns before any view is
     * touched; otherwise a new layout is stacked and the previous one is scheduled for release.
     */
    public void setImage(final Intent intent) {
        String extraBackgroundDl = intent.getStringExtra(EXTRA_BACKGROUND_DL);
        String extraBackgroundAssets = intent.getStringExtra(EXTRA_BACKGROUND_ASSETS);
        boolean extraBackgroundDisableAnimate = intent.getBooleanExtra(EXTRA_BACKGROUND_DISABLE_ANIMATE, false);
        DebugLog.debugLog(TAG, "setImage() DL=" + extraBackgroundDl + ", assets=" + extraBackgroundAssets + ", current=" + getCurrentImage());
        // 同じ画像なら表示を更新しない
        if (extraBackgroundDl != null) {
            if (extraBackgroundDl.equals(getCurrentImage())) {
                DebugLog.debugLog(TAG, "setImage() already showing : " + extraBackgroundDl);
                return;
            }
        } else if (extraBackgroundAssets != null) {
            if (extraBackgroundAssets.equals(getCurrentImage())) {
                DebugLog.debugLog(TAG, "setImage() already showing : " + extraBackgroundAssets);
                return;
            }
        }
        if (extraBackgroundDl == null && extraBackgroundAssets == null && getCurrentImage() != null) {
            DebugLog.debugLog(TAG, "setImage() already showing and not specified");
            return;
        }
        // Stops the old image's pan so it does not keep animating under the new one.
        if (bgAnimator != null) {
            DebugLog.debugLog(TAG, "setImage() mBgAnimator.cancel()");
            bgAnimator.cancel();
        }
        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // Lets the scaled image child draw outside this layout's bounds.
        layout.setClipChildren(false);
        container.addView(layout);
        RevealImageView image = new RevealImageView(context);
        boolean update = false;
        if (extraBackgroundDl != null) {
            File bgFile = new File(extraBackgroundDl);
            if (bgFile.exists()) {
                // A null return is treated as a decode failure and leaves update false, so the
                // assets extra is tried next.
                Bitmap bitmap = ScaleDownBitmap.decodeScaledFromFile(context, bgFile.getAbsolutePath());
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                    setCurrentImage(extraBackgroundDl);
                    update = true;
                } else {
                    DebugLog.logError(TAG, bgFile.getAbsolutePath() + " can not decode");
                }
            } else {
                DebugLog.debugLog(TAG, "setImage() file not found");
            }
        }
        // ダウンロード画像を表示できなかった場合はアセット画像を使う
        if (!update) {
            // 指定がなく背景も未設定の場合は通常版
            if (extraBackgroundAssets == null && getCurrentImage() == null) {
                // Passed unchanged as an asset path, unlike the "assets:"-prefixed form that
                // getAssetImagePath handles.
                extraBackgroundAssets = "fullscreen/fullscreen_wallpaper_normal.webp";
            }
            // extraBackgroundDlがnullの場合、extraBackgroundAssetsのチェック
            if (extraBackgroundAssets != null) {
                try {
                    // On IOException update stays false and currentImage keeps its old value.
                    image.setImageBitmap(ScaleDownBitmap.decodeScaledFromAssets(context, context.getResources(), extraBackgroundAssets));
                    setCurrentImage(extraBackgroundAssets);
                    update = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The layouts rotate even when nothing loaded. The empty layout then becomes
        // currentLayout, and no release task is posted for the old one.
        previousLayout = currentLayout;
        currentLayout = layout;
        if (update) {
            setAnimation(layout, image, extraBackgroundDisableAnimate);
        }
    }
}
