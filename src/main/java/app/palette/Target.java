package app.palette;

/**
 * A kind of swatch that Palette picks: the saturation and lightness it aims at (minimum, target,
 * maximum, each 0 to 1), how much saturation, lightness and population weigh in the score, and
 * whether a color it takes is taken from the targets after it.
 */
public final class Target {
    public static final Target LIGHT_VIBRANT = new Target(0.55f, 0.74f, 1f, 0.35f, 1f, 1f);
    public static final Target VIBRANT = new Target(0.3f, 0.5f, 0.7f, 0.35f, 1f, 1f);
    public static final Target DARK_VIBRANT = new Target(0f, 0.26f, 0.45f, 0.35f, 1f, 1f);
    public static final Target LIGHT_MUTED = new Target(0.55f, 0.74f, 1f, 0f, 0.3f, 0.4f);
    public static final Target MUTED = new Target(0.3f, 0.5f, 0.7f, 0f, 0.3f, 0.4f);
    public static final Target DARK_MUTED = new Target(0f, 0.26f, 0.45f, 0f, 0.3f, 0.4f);

    private final float[] lightness;
    private final float[] saturation;
    /** saturation, lightness and population weights */
    private final float[] weights = {0.24f, 0.52f, 0.24f};
    private final boolean exclusive = true;

    private Target(float minLight, float targetLight, float maxLight, float minSat, float targetSat, float maxSat) {
        lightness = new float[] {minLight, targetLight, maxLight};
        saturation = new float[] {minSat, targetSat, maxSat};
    }

    public float getMinimumSaturation() {
        return saturation[0];
    }

    public float getTargetSaturation() {
        return saturation[1];
    }

    public float getMaximumSaturation() {
        return saturation[2];
    }

    public float getMinimumLightness() {
        return lightness[0];
    }

    public float getTargetLightness() {
        return lightness[1];
    }

    public float getMaximumLightness() {
        return lightness[2];
    }

    public float getSaturationWeight() {
        return weights[0];
    }

    public float getLightnessWeight() {
        return weights[1];
    }

    public float getPopulationWeight() {
        return weights[2];
    }

    public boolean isExclusive() {
        return exclusive;
    }

    /** Scales the positive weights so that they add up to 1. */
    void normalizeWeights() {
        float sum = 0;
        for (float weight : weights) {
            if (weight > 0) {
                sum += weight;
            }
        }
        if (sum != 0) {
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] > 0) {
                    weights[i] /= sum;
                }
            }
        }
    }
}
