package app.anim;

import android.view.animation.Interpolator;

import easing.EasingFactory;

/** A gentle ease-in-out for the deck's header and bubble moves. */
public class SmoothInterpolator implements Interpolator {

    private final Interpolator curve = EasingFactory.getInterpolator("easeInOutQuad");

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
