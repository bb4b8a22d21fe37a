/*
 * A drawable that paints a filled inner circle, a full ring in the track colour, and a progress
 * arc that starts at the top and runs clockwise. Progress is stored as signed degrees: setProgress
 * multiplies the fraction by -360, draw negates it into the sweep angle, and getProgress divides
 * it back. setProgress and setScale report to the listener. The two property-name constants let
 * ObjectAnimator drive those setters.
 */
package jp.co.welrirel.android.emopar.deck;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircleProgress extends Drawable {

  /**
   * 外側に描画する際の進捗値を0-360で表す値に変換するための係数。
   * 負数にすることで時計回りに変更できる。
   */
  private final int PROGRESS_FACTOR = -360;
  /**
   * 円弧を描画するための矩形領域を保存。
   */
  private final RectF mArcElements;
  private final Paint mPaint;
  /**
   * For example, setProgress(0.25f) stores -90.
   */
  private float mCurrentProgress = 0;
  private int mColorProgress;
  private int mProgressWidth;
  private int mColorProgressBackground;
  private int mColorBackground;

  public CircleProgress(int progressWidth, int colorProgress, int colorProgressBackground, int colorBackground) {
    mColorProgress = colorProgress;

    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mArcElements = new RectF();

    mProgressWidth = progressWidth;
    mColorProgressBackground = colorProgressBackground;
    mColorBackground = colorBackground;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // 円の半径を計算
    float diameter = Math.min(bounds.height(), bounds.width()) / 2 - mProgressWidth / 2;

    // These offsets centre the square of side 2 × diameter: (200-90)/2 = 55 and (100-90)/2 = 5.
    float xOffset = (bounds.width() - 2 * diameter) / 2;
    float yOffset = (bounds.height() - 2 * diameter) / 2;

    // 外側の進捗部分には線幅が設定されるため、描画場所を修正
    float correctXOffset = xOffset + mProgressWidth / 2;
    float correctYOffset = yOffset + mProgressWidth / 2;

    // The arc rectangle is inset by half the stroke on each side, which here gives 60,10 to
    // 140,90. The ring then covers radii 35 to 45, so its outer edge meets the inner circle's edge
    // and is not cut off by the bounds.
    float correctRightOffset = xOffset + 2 * diameter - mProgressWidth / 2;
    float correctBottomOffset = yOffset + 2 * diameter - mProgressWidth / 2;

    // 内側の背景円を描画
    mPaint.setColor(mColorBackground);
    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(bounds.width() / 2, bounds.height() / 2, diameter, mPaint);

    // 外側の進捗円弧の背景を描画
    mPaint.setColor(mColorProgressBackground);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mProgressWidth);
    mPaint.setStrokeCap(Paint.Cap.BUTT);
    mArcElements.set(correctXOffset, correctYOffset, correctRightOffset, correctBottomOffset);
    // A full 360° sweep draws the whole track, so the unfilled part of the ring shows this colour.
    canvas.drawArc(mArcElements, 0, 360, false, mPaint);

    // 外側の進捗円弧を描画
    mPaint.setColor(mColorProgress);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(mProgressWidth);
    mPaint.setStrokeCap(Paint.Cap.BUTT);
    // mCurrentProgressは負数のため符号を反転して描画する
    // 270度(真上)から描画を開始する
    mArcElements.set(correctXOffset, correctYOffset, correctRightOffset, correctBottomOffset);
    // With a stored -90, the sweep is 90, so a quarter arc is drawn clockwise from the top.
    canvas.drawArc(mArcElements, 270, 0 - mCurrentProgress, false, mPaint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  public float getProgress() {
    // This undoes the factor: -90 / -360 = 0.25.
    return mCurrentProgress / PROGRESS_FACTOR;
  }

  @Override
  public void setAlpha(int alpha) {
    mPaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    mPaint.setColorFilter(filter);
  }

  public void setOnProgressChangeListener(OnProgressChangeListener listener) {
    mListener = listener;
  }

  /**
   * 進捗値を変更する
   * @param progress 0.0～1.0の進捗値、数字が大きいほど進捗が進む
   */
  public void setProgress(float progress) {
    // The listener receives the original fraction, not the degree value, before the redraw is
    // requested.
    mCurrentProgress = PROGRESS_FACTOR * progress;
    if (mListener != null) {
      mListener.onProgressChanged(progress);
    }
    invalidateSelf();
  }

  public void setScale(float scale) {
    // scaleを0.0～1.0で渡す
    mListener.onScaleChanged(scale);
  }

  private OnProgressChangeListener mListener;

  /**
   * ObjectAnimator looks up setProgress and getProgress by this name.
   */
  public static final String PROGRESS_PROPERTY = "progress";

  /**
   * ObjectAnimator looks up setScale by this name. Callers pass explicit start values because
   * there is no getter.
   */
  public static final String SCALE_PROPERTY = "scale";

  // 進捗値とスケールの変更を通知するためのインターフェース
  public interface OnProgressChangeListener {

    public void onProgressChanged(float progress);

    public void onScaleChanged(float scale);
  }
}
