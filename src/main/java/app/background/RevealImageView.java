/*
 * An ImageView that draws only inside a ClipShape outline while an ObjectAnimator drives its
 * "progress" property from 0 to 1. Each animation frame invalidates the view, and onDraw rebuilds
 * and applies the clip path. The view stays INVISIBLE until the animation actually starts, so the
 * start delay shows nothing.
 */
package app.background;

import interpolator.RevealInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class RevealImageView extends ImageView {

    private ClipShape clipShape;
    private long duration;
    private long startDelay;
    private float progress;

    public RevealImageView(final Context context) {
        super(context);
        // Starts at 1 so the view draws unclipped until startReveal changes progress.
        progress = 1;
        duration = 500;
        startDelay = 0;
    }

    /**
     * Reads duration and startDelay at call time, so setDuration and setStartDelay must come
     * first.
     */
    public void startReveal(ClipShape shape) {
        clipShape = shape;
        setVisibility(INVISIBLE);

        final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", new float[]{0, 1});
        animator.setInterpolator(new RevealInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }
        });

        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener(){
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                }
        );
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // clip the canvas with the shape
        if (progress != 1 && clipShape != null) {
            canvas.clipPath(clipShape.createPath(progress, getWidth(), getHeight()));
        }
        super.onDraw(canvas);
    }

    @SuppressWarnings("unused")
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Found through the "progress" property name by ObjectAnimator's reflection, which is why it
     * looks unused.
     */
    @SuppressWarnings("unused")
    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setStartDelay(long delay) {
        startDelay = delay;
    }
}
