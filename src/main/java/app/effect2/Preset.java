/*
 * Holds the tuning values for one particle effect and turns three looping animations into values
 * over time. The constructor stores per-particle offsets, labels and colors, a size triple, scale
 * and alpha ranges, a speed factor, a spawn rate and a drift amount. For animations A, B and the
 * orbit it also stores a duration, start and end values, an easing and a reverse flag.
 * getAnimatedA, getAnimatedB and getAnimatedC map an absolute time in milliseconds to a value by
 * looping over the duration, easing, and optionally running odd loops backward. Arrays and the
 * BitSet are stored and returned by reference, so callers share them with the preset.
 */
package app.effect2;

import java.util.BitSet;

import easing.Easing;
import easing.EasingFactory;

public class Preset {

    private final boolean spinning;

    private final float driftAmount;

    /**
     * Particles look up their enabled flag by index here; the BitSet is the one passed in, not a
     * copy.
     */
    private final BitSet enabledParticles;

    private final float spawnRate;

    private final int particleCount;

    private final String name;

    private final float[][] offsets;

    private String[] labels;

    private final float[][] colors;

    private final float[] sizes;

    private final float baseSize;

    private final float lowerValue;

    private final float upperValue;

    private final float lowerAlpha;

    private final float upperAlpha;

    private final float speedFactor;

    private final int rotateDurationA;

    private final int rotateDurationB;

    private final int orbitDuration;

    private final float rotateStartA;

    private final float rotateEndA;

    private final float rotateStartB;

    private final float rotateEndB;

    private final float orbitStart;

    private final float orbitEnd;

    private final Easing easingA;

    private final Easing easingB;

    private final Easing orbitEasing;

    private final boolean reverseA;

    private final boolean reverseB;

    private final boolean orbitReverse;

    /**
     * The fields from here down are mutable settings with these defaults, changed only through
     * their setters.
     */
    private int layerCount = 1;

    private int frameLimit = 22100;

    private float[] thresholds = {30.0F, 20.0F, 10.0F};

    private long[] intervals = {500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500};

    private int repeats = 1;

    private float tolerance = 0.002F;

    private boolean paused = false;

    private EffectConfig listener;

    public Preset(String key, float[][] offsets, String[] labels, float[][] colors, float sizeA, float sizeB, float sizeC, float factor, float alphaMinHz, float alphaMaxHz, float alphaBase, float minColor, float maxColor, int rotateA, float rotateStartA, float rotateEndA, String rotateEasingA, boolean rotateRevA, int rotateB, float rotateStartB, float rotateEndB, String rotateEasingB, boolean rotateRevB, int orbitDuration, float orbitStartX, float orbitStartZ, String orbitEasing, boolean orbitRevZ, BitSet particleFlags, int particleCount, float spawnRate, boolean enableMotion, float scaleVar) {
        this.name = key;
        this.offsets = offsets;
        this.labels = labels;
        this.colors = colors;

        // Scales only the three RGB channels from 0-255 to 0-1 and leaves alpha alone; the
        // caller's array is changed in place, so passing the same array to two presets would
        // divide it twice.
        for (int i = 0; i < colors.length; i++) {
            for (int j = 0; j < 3; j++) {
                this.colors[i][j] = this.colors[i][j] / 255.0F;
            }
        }

        this.sizes = new float[]{sizeA, sizeB, sizeC};
        this.baseSize = factor;
        // Values are stored by position: alphaMinHz, alphaMaxHz, alphaBase, minColor and maxColor
        // become lowerValue, upperValue, lowerAlpha, upperAlpha and speedFactor, and orbitStartX
        // and orbitStartZ below become the orbit start and end.
        this.lowerValue = alphaMinHz;
        this.upperValue = alphaMaxHz;
        this.lowerAlpha = alphaBase;
        this.upperAlpha = minColor;
        this.speedFactor = maxColor;
        this.rotateDurationA = rotateA;
        this.rotateDurationB = rotateB;
        this.orbitDuration = orbitDuration;
        this.rotateStartA = rotateStartA;
        this.rotateEndA = rotateEndA;
        this.rotateStartB = rotateStartB;
        this.rotateEndB = rotateEndB;
        this.orbitStart = orbitStartX;
        this.orbitEnd = orbitStartZ;

        this.easingA = EasingFactory.forName(rotateEasingA);
        this.easingB = EasingFactory.forName(rotateEasingB);
        this.orbitEasing = EasingFactory.forName(orbitEasing);

        this.reverseA = rotateRevA;
        this.reverseB = rotateRevB;
        this.orbitReverse = orbitRevZ;
        this.spinning = enableMotion;
        this.driftAmount = scaleVar;
        this.enabledParticles = particleFlags;
        this.particleCount = particleCount;
        this.spawnRate = spawnRate;
    }

    private float animate(long time, int durationMs, float minValue, float maxValue, Easing easing, boolean reverse) {
        // A non-positive duration encodes a fixed angle in degrees
        if (durationMs <= 0) {
            // For example -90 gives pi/2 radians, and 0 gives 0.
            return -durationMs / 360.0F * 6.2831855F;
        }

        // Position within the current loop; for example, duration 4000 and time 5000 give 1000 ms,
        // a normalized time of 0.25.
        float elapsedTime = (float) (time % durationMs);
        float loopInterval = (float) durationMs;

        float normalizedTime = elapsedTime / loopInterval;
        float easedValue = easing.ease(normalizedTime, 0.0F, 1.0F, 1.0F);

        // Odd-numbered loops run backward, giving a ping-pong; at time 5000 with duration 4000 the
        // loop index is 1, so the value becomes 1 minus the eased 0.25.
        if (reverse && (int) (time / durationMs) % 2 == 1) {
            easedValue = 1.0F - easedValue;
        }

        float range = maxValue - minValue;
        return easedValue * range + minValue;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isSpinning() { return this.spinning; }

    public void setIntervals(long[] intervals) { this.intervals = intervals; }

    public void setPaused(boolean paused) { this.paused = paused; }

    public void setFrameLimit(int limit) { this.frameLimit = limit; }

    public void setLayerCount(int layers) { this.layerCount = layers; }

    public void setThresholds(float[] thresholds) { this.thresholds = thresholds; }

    public void setRepeats(int repeats) { this.repeats = repeats; }

    public void setTolerance(float tolerance) { this.tolerance = tolerance; }

    public void setListener(EffectConfig listener) { this.listener = listener; }

    public BitSet getEnabledParticles() { return this.enabledParticles; }

    public float getSpeedFactor() { return this.speedFactor; }

    public float getAnimatedA(long time) {
        return animate(time, this.rotateDurationA, this.rotateStartA, this.rotateEndA, this.easingA, this.reverseA);
    }

    public float getAnimatedB(long time) {
        return animate(time, this.rotateDurationB, this.rotateStartB, this.rotateEndB, this.easingB, this.reverseB);
    }

    public long[] getIntervals() { return this.intervals; }

    public float[] getSizes() { return this.sizes; }

    public float[] getColor(int index) { return this.colors[index]; }

    public int getFrameLimit() { return this.frameLimit; }

    public int getLayerCount() { return this.layerCount; }

    public float getThreshold(int index) {
        // Indices 0 to 99 interpolate linearly from thresholds[0] to thresholds[1]; with the
        // defaults 0 gives 30, 99 gives 20 and 50 about 24.95, while 100 and above jump to
        // thresholds[2].
        if (index >= 100) {
            return this.thresholds[2];
        } else if (index < 0) {
            return 0.0F;
        }

        float minThreshold = this.thresholds[0];
        float maxThreshold = this.thresholds[1];
        return (maxThreshold - minThreshold) * index / 99.0F + minThreshold;
    }

    public int getRepeats() { return this.repeats; }

    public float getTolerance() { return this.tolerance; }

    public float getSpawnRate() { return this.spawnRate; }

    public float getDriftAmount() { return this.driftAmount; }

    public EffectConfig getListener() { return this.listener; }

    public float getBaseSize() { return this.baseSize; }

    public String getName() { return this.name; }

    public float[] getOffset(int index) { return this.offsets[index]; }

    public float getUpperValue() { return this.upperValue; }

    public float getLowerMix() {
        // A point 20% of the way from lowerValue to upperValue; 0.1 and 0.2 give 0.12. Particle
        // uses it as the scale at ratio 0.
        float range = this.upperValue - this.lowerValue;
        return 0.2F * range + this.lowerValue;
    }

    public float getHalf() { return 0.5F; }

    public String getLabel(int index) { return this.labels[index]; }

    public float getUpperAlpha() { return this.upperAlpha; }

    public float getAlphaMix() {
        // Same 20% mix, applied to the alpha range.
        float range = this.upperAlpha - this.lowerAlpha;
        return 0.2F * range + this.lowerAlpha;
    }

    public float getAnimatedC(long time) {
        // Unlike animate, a non-positive orbit duration yields 0 instead of a fixed angle;
        // otherwise the orbit loops, eases and reverses the same way.
        if (this.orbitDuration <= 0) {
            return 0.0F;
        }

        float elapsedTime = (float) (time % this.orbitDuration);
        float loopInterval = (float) this.orbitDuration;

        float normalizedTime = elapsedTime / loopInterval;
        float easedValue = this.orbitEasing.ease(normalizedTime, 0.0F, 1.0F, 1.0F);

        if (this.orbitReverse && (int) (time / this.orbitDuration) % 2 == 1) {
            easedValue = 1.0F - easedValue;
        }

        float range = this.orbitEnd - this.orbitStart;
        return easedValue * range + this.orbitStart;
    }
}
