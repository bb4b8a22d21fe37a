package easing;

import android.view.animation.Interpolator;

/**
 * An easing curve in Penner's form: ease(t, b, c, d) is the value at time t of a move from b by c
 * over the duration d. As an Interpolator it maps a fraction 0..1 on the same curve.
 */
public interface Easing extends Interpolator {

    float ease(float t, float b, float c, float d);

    @Override
    default float getInterpolation(float input) {
        return ease(input, 0.0F, 1.0F, 1.0F);
    }
}
