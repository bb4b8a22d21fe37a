/*
 * Maps an easing name to a lambda of the form ease(t, b, c, d); a null or unknown name falls back
 * to the linear curve.
 */
package easing;

import android.view.animation.Interpolator;

/**
 * The easing curves by the names that presets, effect parameter files and animations give them
 * ("easeInOutQuad", "outback1" ...). A name it doesn't know ("none" among them) is linear.
 */
public final class EasingFactory {

    /** Overshoot of the back curves. */
    private static final float BACK = 1.70158F;

    private EasingFactory() {
    }

    public static Easing forName(String name) {
        if (name == null) {
            return EasingFactory::linear;
        }
        switch (name) {
            case "easeInQuad":
                // The assignment inside (t /= d) runs before the next t is read, so t is already
                // normalised: t 0.5, d 1, c 1, b 0 gives 0.25.
                return (t, b, c, d) -> c * (t /= d) * t + b;
            case "easeOutQuad":
                return (t, b, c, d) -> -c * (t /= d) * (t - 2) + b;
            case "easeInOutQuad":
                // t is scaled to 0..2, and each half is its own curve; with t 0.75, d 1 and c 1, t
                // becomes 1.5, so --t gives 0.5 and the result is 0.875.
                return (t, b, c, d) -> (t /= d / 2) < 1 ? c / 2 * t * t + b : -c / 2 * ((--t) * (t - 2) - 1) + b;
            case "easeInCubic":
                return (t, b, c, d) -> c * (t /= d) * t * t + b;
            case "easeOutCubic":
                // Shifting t to -1..0 makes the cubic end flat at t = d.
                return (t, b, c, d) -> c * ((t = t / d - 1) * t * t + 1) + b;
            case "easeInOutCubic":
                return (t, b, c, d) -> (t /= d / 2) < 1 ? c / 2 * t * t * t + b : c / 2 * ((t -= 2) * t * t + 2) + b;
            case "easeInSine":
                return (t, b, c, d) -> -c * (float) Math.cos(t / d * (Math.PI / 2)) + c + b;
            case "easeOutSine":
                return (t, b, c, d) -> c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
            case "easeInOutSine":
                return (t, b, c, d) -> -c / 2 * ((float) Math.cos(Math.PI * t / d) - 1) + b;
            case "inback1":
            case "easeInBack":
                // BACK pulls the value below b early on: at t 0.5 with d 1 and c 1 the result is
                // about -0.088.
                return (t, b, c, d) -> c * (t /= d) * t * ((BACK + 1) * t - BACK) + b;
            case "outback1":
            case "easeOutBack":
                return (t, b, c, d) -> c * ((t = t / d - 1) * t * ((BACK + 1) * t + BACK) + 1) + b;
            default:
                return EasingFactory::linear;
        }
    }

    public static Interpolator getInterpolator(String name) {
        return forName(name);
    }

    private static float linear(float t, float b, float c, float d) {
        return c * t / d + b;
    }
}
