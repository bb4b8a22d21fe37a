/*
 * A process-wide singleton. It fixes the real screen size and density from the first Context it
 * sees and holds the size most recently registered by setImageSize. From these it decides whether
 * an image overflows the screen width, the scale that fits it to the screen height, the overflow
 * offset and the pan duration. It also builds single ObjectAnimators by AnimationType and
 * AnimatorSets by TransitionType. Because the image size is shared, setImageSize must run before
 * the size-dependent calls, and a later registration changes the results for every caller.
 */
package app.background;

import interpolator.AppearInterpolator;
import interpolator.RevealInterpolator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;

public class ScreenAnimator {

    /**
     * Each value names a combination of AnimationTypes played as one AnimatorSet by
     * createTransition.
     */
    public enum TransitionType {
        TEXT_EXPAND,
        TEXT_SLIDE_IN,
        TEXT_SLIDE_OUT,
        TEXT_SLIDE_IN_OUT,
        BG_SLIDE_IN
    }

    public enum AnimationType {
        // 経過率
        PROGRESS,
        // フェード処理
        FADE_IN,
        FADE_OUT,
        // テキスト拡大縮小
        TEXT_EXPAND_X,
        TEXT_EXPAND_Y,
        TEXT_REDUCE_X,
        TEXT_REDUCE_Y,
        // テキストスライド
        TEXT_SLIDE_IN,
        TEXT_SLIDE_OUT,
        // フルスクリーン背景処理(横並び)
        BG_SLIDE_IN,
        BG_SLIDE_OUT,
        // フルスクリーン背景パン移動(はみ出し移動)
        BG_MOTION_RIGHT, // 右に動く(左端までパン移動)
        BG_MOTION_LEFT   // 左に動く(右端までパン移動)
    }

    private static ScreenAnimator instance = null;
    private final float screenWidth;
    private final float screenHeight;
    private final float density;
    /**
     * -1 until setImageSize is called; -1/-1 gives a ratio of 1, so on a portrait screen
     * isScaleByWidth is already true.
     */
    private float imageWidth;
    private float imageHeight;

    @NonNull
    public static synchronized ScreenAnimator getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenAnimator(context);
        }
        return instance;
    }

    private ScreenAnimator(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        imageWidth = -1;
        imageHeight = -1;
        Point size = new Point();
        // getRealSize reports the whole display, including system bars.
        wm.getDefaultDisplay().getRealSize(size);
        // 画面サイズ
        screenWidth = size.x;
        screenHeight = size.y;
        // 密度
        density = context.getResources().getDisplayMetrics().density;
    }

    @NonNull
    public ObjectAnimator createLinearAnimator(final View target, AnimationType type, long duration) {
        // A constant-rate variant, used for pans and background slides whose speed must stay even.
        return createAnimator(target, type, duration, new LinearInterpolator());
    }

    // アニメーションの作成
    // @param target アニメーション対象のView
    // @param type アニメーションの種類
    // @param duration アニメーションの時間
    // @param interpolator 補完子
    // @return ObjectAnimator
    @NonNull
    public ObjectAnimator createAnimator(
            final View target,
            AnimationType type,
            long duration,
            Interpolator interpolator) {
        // Every AnimationType case below replaces this placeholder.
        ObjectAnimator animator = new ObjectAnimator();
        switch (type) {
        case PROGRESS:
            // Needs a target with a setProgress(float) setter, such as RevealImageView.
            animator = ObjectAnimator.ofFloat(
                    target, "progress", new float[] { 0f, 1f });
            break;
        case FADE_IN:
            animator = ObjectAnimator.ofFloat(
                    target, "alpha", new float[] { 0f, 1f });
            break;
        case FADE_OUT:
            animator = ObjectAnimator.ofFloat(
                    target, "alpha", new float[] { 1f, 0f });
            break;
        case TEXT_EXPAND_X:
            animator = ObjectAnimator.ofFloat(
                    target, "scaleX", new float[] { 0.2f, 1.2f });
            break;
        case TEXT_EXPAND_Y:
            animator = ObjectAnimator.ofFloat(
                    target, "scaleY", new float[] { 0.2f, 1.2f });
            break;
        case TEXT_REDUCE_X:
            animator = ObjectAnimator.ofFloat(
                    target, "scaleX", new float[] { 1.2f, 1.0f });
            break;
        case TEXT_REDUCE_Y:
            animator = ObjectAnimator.ofFloat(
                    target, "scaleY", new float[] { 1.2f, 1.0f });
            break;
        case TEXT_SLIDE_IN:
            // Both ends come from the translation at creation time. With a 1080 px screen width
            // the slide starts 108 px to the right of it.
            animator = ObjectAnimator.ofFloat(
                    target, "translationX",
                    new float[] { target.getTranslationX() + 0.1f * screenWidth, target.getTranslationX() });
            break;
        case TEXT_SLIDE_OUT:
            animator = ObjectAnimator.ofFloat(
                    target, "translationX",
                    new float[] { target.getTranslationX(), target.getTranslationX() + -0.1f * screenWidth });
            break;
        case BG_SLIDE_IN:
            animator = ObjectAnimator.ofFloat(
                    target, "translationX",
                    new float[] { -1.0f * screenWidth, 0f });
            break;
        case BG_SLIDE_OUT:
            // In the overflowing case the slide starts from where BG_MOTION_RIGHT ends. With a
            // 1380 px offset that is -2760 to -3840 px.
            if (isScaleByWidth()) {
                animator = ObjectAnimator.ofFloat(
                        target, "translationX",
                        new float[]{ - 2.0f * getOverflowOffset(), - 2.0f * getOverflowOffset() - screenWidth });
            } else {
                animator = ObjectAnimator.ofFloat(
                        target, "translationX",
                        new float[]{0, -1.0f * screenWidth});
            }
            break;
        case BG_MOTION_RIGHT: // 右に動く
            if (isScaleByWidth()) {
                // Moves the scaled image left by its full overflow: with a 1380 px offset, 0 to
                // -2760 px, bringing its right edge to the screen edge.
                animator = ObjectAnimator.ofFloat(
                        target, "translationX",
                        new float[] { 0, -2.0f * getOverflowOffset() });
            } else {
                // Holds progress at 1 for the duration instead of moving, so the target still
                // needs setProgress.
                animator = ObjectAnimator.ofFloat(
                        target, "progress", new float[] { 1f, 1f });
            }
            break;
        case BG_MOTION_LEFT: // 左に動く
            if (isScaleByWidth()) {
                animator = ObjectAnimator.ofFloat(
                        target, "translationX",
                        new float[] { -2.0f * getOverflowOffset(), 0 });
            } else {
                animator = ObjectAnimator.ofFloat(
                        target, "progress", new float[] { 1f, 1f });
            }
            break;
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        return animator;
    }

    // アニメーションセットの作成
    // @param target アニメーション対象のView
    // @param type アニメーションの種類
    // @return AnimatorSet
    @NonNull
    public AnimatorSet createTransition(final View target, TransitionType type) {
        // Unknown types fall through and return an empty set.
        AnimatorSet set = new AnimatorSet();
        switch(type) {
        case TEXT_EXPAND:
        {
            ObjectAnimator in1 = createAnimator(target, AnimationType.TEXT_EXPAND_X, 200, new AppearInterpolator());
            ObjectAnimator in2 = createAnimator(target, AnimationType.TEXT_EXPAND_Y, 200, new AppearInterpolator());
            ObjectAnimator in3 = createAnimator(target, AnimationType.FADE_IN, 200, new AppearInterpolator());
            set.playTogether(in1, in2, in3);
            ObjectAnimator out1 = createAnimator(target, AnimationType.TEXT_REDUCE_X, 200, new AppearInterpolator());
            ObjectAnimator out2 = createAnimator(target, AnimationType.TEXT_REDUCE_Y, 200, new AppearInterpolator());
            set.playTogether(out1, out2);
            // Expand and fade-in run together for 200 ms (0.2 to 1.2 scale), then the reduce pair
            // runs for 200 ms (1.2 to 1.0), 400 ms in all.
            set.play(out1).after(in1);
        }
        break;
        case TEXT_SLIDE_IN:
        {
            ObjectAnimator in1 = createAnimator(target, AnimationType.TEXT_SLIDE_IN, 300, new AppearInterpolator());
            ObjectAnimator in2 = createAnimator(target, AnimationType.FADE_IN, 300, new AppearInterpolator());
            set.playTogether(in1, in2);
        }
        break;
        case TEXT_SLIDE_OUT:
        {
            ObjectAnimator out1 = createAnimator(target, AnimationType.TEXT_SLIDE_OUT, 300, new RevealInterpolator());
            ObjectAnimator out2 = createAnimator(target, AnimationType.FADE_OUT, 300, new RevealInterpolator());
            set.playTogether(out1, out2);
        }
        break;
        case TEXT_SLIDE_IN_OUT:
        {
            ObjectAnimator in1 = createAnimator(target, AnimationType.TEXT_SLIDE_IN, 300, new AppearInterpolator());
            ObjectAnimator in2 = createAnimator(target, AnimationType.FADE_IN, 300, new AppearInterpolator());
            set.playTogether(in1, in2);
            // The 2000 ms linear progress run keeps the text on screen between slide-in and
            // slide-out; the target needs setProgress.
            ObjectAnimator prg = createLinearAnimator(target, AnimationType.PROGRESS, 2000);
            set.playTogether(prg);
            ObjectAnimator out1 = createAnimator(target, AnimationType.TEXT_SLIDE_OUT, 300, new RevealInterpolator());
            ObjectAnimator out2 = createAnimator(target, AnimationType.FADE_OUT, 300, new RevealInterpolator());
            set.playTogether(out1, out2);
            // Orders the sequence as 300 ms in, 2000 ms hold, 300 ms out, 2600 ms in all. The
            // slide-out starts at the translation read when it was built, which is where the
            // slide-in ends.
            set.play(prg).after(in1).before(out1);
        }
        break;
        case BG_SLIDE_IN:
        {
            // Slides from one screen width to the left into place while fading in, both over 500
            // ms.
            ObjectAnimator in1 = createLinearAnimator(target, AnimationType.BG_SLIDE_IN, 500);
            ObjectAnimator in2 = createLinearAnimator(target, AnimationType.FADE_IN, 500);
            set.playTogether(in1, in2);
        }
        break;
        }
        return set;
    }

    // 距離移動アニメーションの時間計算
    // @param speed 速度[px/s]
    // @return 距離移動アニメーションの時間
    public long calcDuration(int speed) {
        // Speed is multiplied by density, so 10 means 10 dp per second. An offset of 0 gives 0 ms,
        // and a speed of 0 turns the float division into Infinity, which casts to Long.MAX_VALUE.
        return (long)(getOverflowOffset() * 2 * 1000 / (speed * density));
    }

    // はみ出し率取得
    // @return はみ出し率[px]
    public float getOverflowOffset() {
        float overFlow = 0;
        if (isScaleByWidth()) {
            // Half of how far the height-fitted image is wider than the screen. For a 2000×1000
            // image on 1080×1920: (1920 × 2 − 1080) / 2 = 1380 px.
            overFlow = (screenHeight * imageWidth / imageHeight - screenWidth) / 2.0f;
        }
        return overFlow;
    }

    // 画面サイズに合わせた拡縮率の取得
    // @return 拡縮率
    public float getScale() {
        // The overflowing case scales a width-fitted image up to the screen height: (1920 × 2000 /
        // 1080) / 1000 ≈ 3.56. The other branch, for a 1000×2000 image on the same screen, gives
        // (1080 × 2000 / 1920) / 1000 = 1.125.
        return isScaleByWidth() ? (screenHeight * imageWidth / screenWidth) / imageHeight :
                (screenWidth * imageHeight / screenHeight) / imageWidth;
    }

    // sourceはみ出し判定
    // @return sourceが表示領域に対しはみ出す場合はtrue
    public boolean isScaleByWidth() {
        // True when the image's width-to-height ratio exceeds the screen's; equal ratios give
        // false.
        return screenWidth / screenHeight < imageWidth / imageHeight;
    }

    // 画像サイズの登録
    // @param width 画像の横幅
    // @param height 画像の縦幅
    public void setImageSize(int width, int height) {
        // Overwrites the shared size for every user of the singleton.
        imageWidth = width;
        imageHeight = height;
    }
}
