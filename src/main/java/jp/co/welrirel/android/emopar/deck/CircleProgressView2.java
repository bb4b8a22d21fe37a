/*
 * A layout that hosts a CircleProgress as the background of a child view, plus a percent label
 * that the drawable's listener keeps in step. animateTo records a target, a listener, a duration
 * and a repeat flag, and marks the start as pending. The animation starts at once if the view is
 * shown, or otherwise when it becomes VISIBLE. Hiding or detaching cancels the running set.
 * startAnimation moves progress from the drawable's current value to the target. It can be
 * followed by an endless pulse that nudges progress slightly and drives scale from 1 to 0, which
 * the listener maps to the label's scale.
 */
package jp.co.welrirel.android.emopar.deck;

import app.util.DebugLog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

public class CircleProgressView2 extends RelativeLayout {

  private Context context;

  private CircleProgress progressView;

  private TextView percentText;

  /**
   * The target fraction from 0.0 to 1.0, taken by startAnimation when it runs.
   */
  public float targetProgress;

  Animator.AnimatorListener animationListener;

  long animationDuration;

  boolean repeat;

  /**
   * At most one set runs at a time; startAnimation cancels and replaces it.
   */
  private AnimatorSet animatorSet = null;

  // 表示されたときにアニメーションを開始するかどうか
  boolean pendingStart = false;

  public CircleProgressView2(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    this.context = context;
    Typeface typeface;
    try {
      // If the font file cannot be loaded, the default typeface is used instead.
      typeface = Typeface.createFromFile("system/fonts/Roboto-Light.ttf");
    } catch (Exception e) {
      typeface = Typeface.DEFAULT;
    }
    LayoutInflater.from(this.context).inflate(R.layout.circle_progress_layout, this);
    RelativeLayout cp = (RelativeLayout) findViewById(R.id.circle_progress);
    progressView = new CircleProgress(getResources()
            .getDimensionPixelSize(R.dimen.deck_care_bubble_circle_progress_width), ContextCompat
            .getColor(context, R.color.deck_care_bubble_circle_progress_color), ContextCompat
            .getColor(context, R.color.deck_care_bubble_circle_progress_background_color), ContextCompat
            .getColor(context, R.color.deck_care_bubble_color_background));
    cp.setBackground(progressView);

    percentText = (TextView) findViewById(R.id.percent_text);
    percentText.setTypeface(typeface);
    TextView percentSuffix = (TextView) findViewById(R.id.percent_suffix);
    percentSuffix.setTypeface(typeface);

    progressView.setOnProgressChangeListener(new CircleProgress.OnProgressChangeListener() {
      @Override
      public void onProgressChanged(float progress) {
        // The value is truncated, not rounded: 0.427 shows "42".
        percentText.setText("" + (int) (progress * 100));
      }

      @Override
      public void onScaleChanged(float scale) {
        // Scale 1 maps to 1.0 and scale 0 maps to 0.95, so the label shrinks by at most 5%.
        percentText.setScaleX(0.95f + scale * 0.05f);
        percentText.setScaleY(0.95f + scale * 0.05f);
      }
    });
  }

  private void startAnimation() {
    // 現在の設定値をローカルに退避してから使う
    final float progress = targetProgress;

    Animator.AnimatorListener listener = animationListener;

    // 負の値の場合は既定の3000ミリ秒
    long duration = animationDuration < 0 ? 3000 : animationDuration;

    boolean repeat = this.repeat;

    // cancel runs before removeAllListeners, so the previous listener still receives the callbacks
    // that cancel sends.
    cancelAnimation();
    animatorSet = new AnimatorSet();
    // プログレスを進める分のアニメーション
    ObjectAnimator progressAnimation = ObjectAnimator.ofFloat(progressView, CircleProgress.PROGRESS_PROPERTY, progressView.getProgress(), progress);
    progressAnimation.setDuration(duration);
    progressAnimation.setInterpolator(new DecelerateInterpolator());
    animatorSet.playTogether(progressAnimation);
    if (listener != null) {
      // 完了リスナーを登録
      animatorSet.addListener(listener);
    }
    // 進捗到達後に繰り返す脈動アニメーション
    if (repeat) {
      // The pulse stays just above the target. For a target of 0.5 it moves between 0.5001 and
      // 0.5099, so the label still reads "50".
      PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(CircleProgress.PROGRESS_PROPERTY, progress + 1.0f / 10000, progress + 99.0f / 10000);
      PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(CircleProgress.SCALE_PROPERTY, 1f, 0f);
      ObjectAnimator pulseAnimation = ObjectAnimator.ofPropertyValuesHolder(progressView, pvhX, pvhY);
      // 100ミリ秒遅らせて開始
      pulseAnimation.setStartDelay(100);
      pulseAnimation.setDuration(1000);
      pulseAnimation.setRepeatCount(ObjectAnimator.INFINITE);
      // With INFINITE and REVERSE, each one-second pass runs forward and then back, forever.
      pulseAnimation.setRepeatMode(ObjectAnimator.REVERSE);
      List<Animator> animatorList = new ArrayList<>();
      animatorList.add(progressAnimation);
      animatorList.add(pulseAnimation);
      // The pulse runs after the progress animation ends. Because it never finishes, the set only
      // ends through cancelAnimation, and only then does a listener get onAnimationEnd.
      animatorSet.playSequentially(animatorList);
    } else {
      animatorSet.play(progressAnimation);
    }

    animatorSet.start();
    DebugLog.debugLog("CircleProgressView2", animatorSet.hashCode() + " start");
  }

  private void cancelAnimation() {
    if (animatorSet != null) {
      animatorSet.cancel();
      animatorSet.removeAllListeners();
      DebugLog.debugLog("CircleProgressView2", animatorSet.hashCode() + " cancel");
      animatorSet = null;
    }
  }

  public void animateTo(float progress, Animator.AnimatorListener listener, long duration, boolean repeat) {
    pendingStart = true;
    targetProgress = progress;
    animationListener = listener;
    animationDuration = duration;
    this.repeat = repeat;
    // 表示中であればすぐに開始する
    if(isShown()){
      startAnimation();
    }
  }

  public float getProgress() {
    return progressView.getProgress();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Nothing restarts the animation on attach. A restart depends on a later visibility change to
    // VISIBLE with pendingStart set.
    cancelAnimation();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // This is also called when an ancestor changes visibility, in which case changedView is that
    // ancestor.
    if (visibility == View.VISIBLE) {
      if (pendingStart) {
        startAnimation();
      }
    } else {
      cancelAnimation();
    }
  }

  /**
   * 進捗値を設定する。直接反映させたい場合に使用
   * @param progress 0.0～1.0の値
   */
  public void setProgress(float progress) {
    // This does not cancel a running animation, which overwrites the value on its next frame.
    progressView.setProgress(progress);
  }
}
