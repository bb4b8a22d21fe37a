package interpolator;

import android.view.animation.Interpolator;

import easing.EasingFactory;

/** Eases out: fast at first, settling gently, for views that come in. */
public class AppearInterpolator implements Interpolator {

    private final Interpolator curve = EasingFactory.getInterpolator("easeOutCubic");

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
