/*
 * Holds tuning values for the LED effects and derives two tables once at construction: three unit
 * vectors at the corners of an equilateral triangle, and a 13-entry table of levels spaced evenly
 * on a log scale. TriLedEffector reads its animation parameters, vectors and level bands through
 * the package-private getters. Each getter returns the stored array itself, so any change made
 * through it is seen by every other reader.
 */
package app.effect2;

import android.content.Context;

import easing.Easing;
import easing.EasingFactory;

public class EffectConfig {

    private final float[] lowLimits;

    private final float[] highLimits;

    private final float[] ranges;

    private final float[] offsetsA;

    private final int[] segments;

    private final int[] segmentCounts;

    private final Easing shapes;

    private final Easing shapeTypes;

    private final Easing ramp;

    private final int[] curveTypes;

    private boolean[] invertFlags;

    private final float[] weights;

    private boolean[] reverseFlags;

    private final float[] phaseOffsets;

    private final int[] steps;

    private final float[] gains;

    private final float[] centers;

    private final float[] radii;

    private final float[] offsets;

    private final float[] spreads;

    private final int[] cycleMs;

    private final int[] cycleSteps;

    private final Easing[] curves = new Easing[2];

    private final int[] modes;

    private final float[] weightsB;

    /**
     * Each row is an (x, y) unit vector. The three sit 120 degrees apart, pointing down, up-left
     * and up-right, and TriLedEffector measures its animated point's distance to each of them.
     */
    private final float[][] vectors = new float[3][2];

    private final float scale;
    /**
     * Thirteen entries bound twelve bands: band i runs from levelTable[i] to levelTable[i + 1].
     */
    private float[] levelTable = new float[12 + 1];

    private final float rate;


    EffectConfig(Context ctx, float[] lowLimits, float[] highLimits, float[] ranges, float[] offsetsA, int[] segments, int[] segmentCounts, String[] names, int[] curveTypes, boolean[] invertFlags, float[] weights, boolean[] reverseFlags, float[] phaseOffsets, int[] steps, float[] gains, float minLevel, float maxLevel, float rate, float[] centers, float[] radii, float[] offsets, float[] spreads, int[] cycleMs, int[] cycleSteps, String[] names2, int[] modes, float[] weightsB, float scale) {
        this.lowLimits = lowLimits;
        this.highLimits = highLimits;
        this.ranges = ranges;
        this.offsetsA = offsetsA;
        this.segments = segments;
        this.segmentCounts = segmentCounts;
        // names must hold at least three entries and names2 at least two, or the indexing here and
        // below throws.
        this.shapes = EasingFactory.forName(names[0]);
        this.shapeTypes = EasingFactory.forName(names[1]);
        this.ramp = EasingFactory.forName(names[2]);
        this.curveTypes = curveTypes;
        this.invertFlags = invertFlags;
        this.weights = weights;
        this.reverseFlags = reverseFlags;
        this.phaseOffsets = phaseOffsets;
        this.steps = steps;
        this.gains = gains;
        this.rate = rate;
        this.centers = centers;
        this.radii = radii;
        this.offsets = offsets;
        this.spreads = spreads;
        this.cycleMs = cycleMs;
        this.cycleSteps = cycleSteps;
        this.curves[0] = EasingFactory.forName(names2[0]);
        this.curves[1] = EasingFactory.forName(names2[1]);
        this.modes = modes;
        this.weightsB = weightsB;
        this.scale = scale;

        // 正三角形の定義
        // 下
        vectors[0][0] = 0;
        vectors[0][1] = -1;
        // 左上
        vectors[1][0] = (float) Math.sqrt(3) * -1 / 2;
        vectors[1][1] = 1.0f / 2;

        // 右上
        vectors[2][0] = (float) Math.sqrt(3) / 2;
        vectors[2][1] = 1.0f / 2;

        // Each entry is minLevel * (maxLevel / minLevel)^(i / 12), so adjacent entries keep the
        // same ratio. Example: minLevel 100 and maxLevel 10000 give entry 6 = 10^(2 + 2 * 6 / 12)
        // = 1000 and entry 12 = 10000. Both levels must be positive, since log10 of zero or a
        // negative number gives an infinite or NaN result.
        for (int i = 0; i <= 12; ++i) {
            levelTable[i] = (float)Math.pow(10, Math.log10(maxLevel/minLevel) * i / 12 + Math.log10(minLevel));
        }
    }

    float getScale() {
        return scale;
    }

    float[] getLevelTable() {
        return levelTable;
    }

    float getRate() {
        return rate;
    }

    float[] getRadii() {
        return radii;
    }

    float[] getCenters() {
        return centers;
    }

    int[] getModes() {
        return modes;
    }

    int[] getCycleMs() {
        return cycleMs;
    }

    Easing[] getCurves() {
        return curves;
    }

    float[] getSpreads() {
        return spreads;
    }

    int[] getCycleSteps() {
        return cycleSteps;
    }

    /**
     * Returns weightsB, not the weights array passed earlier in the constructor.
     */
    float[] getWeights() {
        return weightsB;
    }

    float[] getOffsets() {
        return offsets;
    }

    float[][] getVectors() {
        return vectors;
    }

}
