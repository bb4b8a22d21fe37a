package interpolator;

import android.view.animation.Interpolator;

import easing.EasingFactory;

/** Eases in and out, for reveals and views that slide away. */
public class RevealInterpolator implements Interpolator {

    private final Interpolator curve = EasingFactory.getInterpolator("easeInOutCubic");

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
