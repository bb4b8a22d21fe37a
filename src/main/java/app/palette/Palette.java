/*
 * Extracts representative colors from a bitmap. Builder downsamples the bitmap, crops it to an
 * optional region and reads its pixels into ColorCutQuantizer, whose swatches become a new
 * Palette. Palette.generate walks the targets in list order and scores each eligible swatch. The
 * score measures how close the swatch's saturation and lightness are to the target's, plus its
 * population relative to the dominant swatch, and the best swatch is recorded for each target. An
 * exclusive target claims its winner's color in mUsedColors so later targets cannot pick it, and
 * the set is cleared after the pass.
 */
package app.palette;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseBooleanArray;

import androidx.collection.ArrayMap;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Palette {
    /**
     * Rejects near-white (lightness at least 0.95), near-black (at most 0.05) and hues from 10 to
     * 37 degrees with saturation up to 0.82. For example, HSL {20, 0.5, 0.5} is dropped while {20,
     * 0.9, 0.5} passes.
     */
    static final Filter DEFAULT_FILTER = new Filter() {

        private boolean isBlack(float[] hslColor) {
            return hslColor[2] <= 0.05f;
        }

        private boolean isNearRedILine(float[] hslColor) {
            return hslColor[0] >= 10.0f && hslColor[0] <= 37.0f && hslColor[1] <= 0.82f;
        }

        private boolean isWhite(float[] hslColor) {
            return hslColor[2] >= 0.95f;
        }

        @Override
        public boolean isAllowed(int rgb, float[] hsl) {
            return !isWhite(hsl) && !isBlack(hsl) && !isNearRedILine(hsl);
        }
    };
    /**
     * Swatch with the largest population, found once in the constructor; null when there are no
     * swatches.
     */
    private final Swatch dominantSwatch;
    private final List mSwatches;
    /**
     * Order matters: an earlier exclusive target takes a color before later targets are scored.
     */
    private final List mTargets;
    private final SparseBooleanArray mUsedColors = new SparseBooleanArray();
    /**
     * Target-to-swatch results; a value is null when no swatch was eligible for that target.
     */
    private final Map mSelectedSwatches = new ArrayMap();

    Palette(List swatches, List targets) {
        this.mSwatches = swatches;
        this.mTargets = targets;
        this.dominantSwatch = findDominantSwatch();
    }

    /**
     * Strict greater-than keeps the first of equal populations, and an empty list yields null.
     */
    private Swatch findDominantSwatch() {
        int maxPop = Integer.MIN_VALUE;
        Swatch maxSwatch = null;
        for (int i = 0; i < mSwatches.size(); i++) {
            Swatch swatch = (Swatch) mSwatches.get(i);
            if (swatch.getPopulation() > maxPop) {
                maxSwatch = swatch;
                maxPop = swatch.getPopulation();
            }
        }

        return maxSwatch;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /**
     * Each term is a weight times a closeness, and a weight of zero or below adds nothing.
     * Example: saturation weight 0.3, target saturation 1.0 and swatch saturation 0.8 give 0.3 *
     * (1 - 0.2) = 0.24.
     */
    private float generateScore(Swatch swatch, Target target) {
        float[] hsl = swatch.getHsl();

        // Falls back to 1 only when there is no dominant swatch, so the division never uses a null
        // population.
        int maxPopulation = this.dominantSwatch != null ? this.dominantSwatch.getPopulation() : 1;

        float saturationScore = 0;
        if (target.getSaturationWeight() > 0) {
            saturationScore = target.getSaturationWeight() * (1f - Math.abs(hsl[1] - target.getTargetSaturation()));
        }
        float luminanceScore = 0;
        if (target.getLightnessWeight() > 0) {
            luminanceScore = target.getLightnessWeight() * (1f - Math.abs(hsl[2] - target.getTargetLightness()));
        }
        float populationScore = 0;
        if (target.getPopulationWeight() > 0) {
            populationScore = target.getPopulationWeight() * (swatch.getPopulation() / (float) maxPopulation);
        }

        return saturationScore + luminanceScore + populationScore;
    }

    /**
     * Recording an exclusive target's winner makes isEligible reject that RGB for every later
     * target in the same pass.
     */
    private Swatch selectBestSwatch(Target target) {
        Swatch swatch = findBestSwatch(target);
        if (swatch != null && target.isExclusive()) {
            this.mUsedColors.append(swatch.getRgb(), true);
        }
        return swatch;
    }

    /**
     * The null check lets the first eligible swatch win even at score 0. Later swatches replace it
     * only with a strictly higher score, so ties keep list order. Returns null when nothing is
     * eligible.
     */
    private Swatch findBestSwatch(Target target) {
        float maxScore = 0;
        Swatch maxScoreSwatch = null;
        for (int i = 0, count = this.mSwatches.size(); i < count; i++) {
            final Swatch swatch = (Swatch) this.mSwatches.get(i);
            if (isEligible(swatch, target)) {
                final float score = generateScore(swatch, target);
                if (maxScoreSwatch == null || score > maxScore) {
                    maxScoreSwatch = swatch;
                    maxScore = score;
                }
            }
        }
        return maxScoreSwatch;
    }

    /**
     * All bounds are inclusive. A swatch at saturation 0.35 fails a target whose minimum is 0.35
     * only if it is also outside the lightness range or its color is already claimed.
     */
    private boolean isEligible(Swatch swatch, Target target) {
        float[] hsl = swatch.getHsl();
        return hsl[1] >= target.getMinimumSaturation() && hsl[1] <= target.getMaximumSaturation()
                && hsl[2] >= target.getMinimumLightness() && hsl[2] <= target.getMaximumLightness()
                && !this.mUsedColors.get(swatch.getRgb());
    }

    /**
     * Called by Builder.generate right after construction. Weights are normalized before each
     * target is scored, and the used-color set is cleared at the end so a repeat call starts
     * fresh.
     */
    void generate() {
        for (int i = 0, count = this.mTargets.size(); i < count; i++) {
            final Target target = (Target) this.mTargets.get(i);
            target.normalizeWeights();
            this.mSelectedSwatches.put(target, selectBestSwatch(target));
        }
        this.mUsedColors.clear();
    }

    /**
     * Read-only view over the same list; the swatches are not copied.
     */
    public List getSwatches() {
        return Collections.unmodifiableList(this.mSwatches);
    }

    public interface Filter {
        boolean isAllowed(int rgb, float[] hsl);
    }

    public static final class Swatch {
        private final int blue;
        /**
         * Text colors are computed on the first call to either text-color getter and then cached.
         */
        private boolean mGeneratedTextColors;
        private float[] mHsl;
        private int mBodyTextColor;
        private int mTitleTextColor;
        private final int green;
        private final int population;
        private final int red;
        private final int rgb;

        public Swatch(int color, int population) {
            this.red = Color.red(color);
            this.green = Color.green(color);
            this.blue = Color.blue(color);
            this.rgb = color;
            this.population = population;
        }

        /**
         * First tries white text at 4.5 (body) and 3.0 (title) contrast, then black. If neither
         * color works for both, each text color is chosen on its own, preferring white.
         * Color.WHITE is -1 as an int, which is what calculateMinimumAlpha returns when no alpha
         * reaches the ratio.
         */
        private void ensureTextColorsGenerated() {
            if (!this.mGeneratedTextColors) {
                final int lightBodyAlpha = ColorUtils.calculateMinimumAlpha(Color.WHITE, this.rgb, 4.5f);
                final int lightTitleAlpha = ColorUtils.calculateMinimumAlpha(Color.WHITE, this.rgb, 3.0f);
                if (lightBodyAlpha != Color.WHITE && lightTitleAlpha != Color.WHITE) {
                    this.mBodyTextColor = ColorUtils.setAlphaComponent(Color.WHITE, lightBodyAlpha);
                    this.mTitleTextColor = ColorUtils.setAlphaComponent(Color.WHITE, lightTitleAlpha);
                    this.mGeneratedTextColors = true;
                    return;
                }
                final int darkBodyAlpha = ColorUtils.calculateMinimumAlpha(Color.BLACK, this.rgb, 4.5f);
                final int darkTitleAlpha = ColorUtils.calculateMinimumAlpha(Color.BLACK, this.rgb, 3.0f);
                if (darkBodyAlpha != Color.WHITE && darkTitleAlpha != Color.WHITE) {
                    this.mBodyTextColor = ColorUtils.setAlphaComponent(Color.BLACK, darkBodyAlpha);
                    this.mTitleTextColor = ColorUtils.setAlphaComponent(Color.BLACK, darkTitleAlpha);
                    this.mGeneratedTextColors = true;
                    return;
                }
                this.mBodyTextColor = lightBodyAlpha != Color.WHITE ? ColorUtils.setAlphaComponent(Color.WHITE, lightBodyAlpha) : ColorUtils.setAlphaComponent(Color.BLACK, darkBodyAlpha);
                this.mTitleTextColor = lightTitleAlpha != Color.WHITE ? ColorUtils.setAlphaComponent(Color.WHITE, lightTitleAlpha) : ColorUtils.setAlphaComponent(Color.BLACK, darkTitleAlpha);
                this.mGeneratedTextColors = true;
            }
        }

        public int getBodyTextColor() {
            ensureTextColorsGenerated();
            return this.mBodyTextColor;
        }

        /**
         * Recomputes into one reused array on every call, so any caller's changes to the returned
         * array are overwritten by the next call.
         */
        public float[] getHsl() {
            if (this.mHsl == null) {
                this.mHsl = new float[3];
            }
            ColorUtils.RGBToHSL(this.red, this.green, this.blue, this.mHsl);
            return this.mHsl;
        }

        public int getPopulation() {
            return this.population;
        }

        public int getRgb() {
            return this.rgb;
        }

        /**
         * Equality uses only rgb and population, matching hashCode; cached HSL and text colors are
         * ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o != null && getClass() == o.getClass() && this.population == ((Swatch) o).population && this.rgb == ((Swatch) o).rgb;
        }

        public int getTitleTextColor() {
            ensureTextColorsGenerated();
            return this.mTitleTextColor;
        }

        @Override
        public int hashCode() {
            return (this.rgb * 31) + this.population;
        }

        /**
         * Calling the text-color getters here triggers their lazy generation.
         */
        @Override
        public String toString() {
            return new StringBuilder(Swatch.class.getSimpleName()).append(" [RGB: #").append(Integer.toHexString(getRgb())).append(']')
                    .append(" [HSL: ").append(Arrays.toString(getHsl())).append(']')
                    .append(" [Population: ").append(this.population).append(']')
                    .append(" [Title Text: #").append(Integer.toHexString(getTitleTextColor())).append(']')
                    .append(" [Body Text: #").append(Integer.toHexString(getBodyTextColor())).append(']').toString();
        }
    }

    public static final class Builder {
        private final List filters = new ArrayList();
        private final Bitmap bitmap;
        /**
         * Always null in the constructor shown, so generate always takes the bitmap path.
         */
        private final List swatches;
        private final List targets = new ArrayList();
        /**
         * Optional crop in source-bitmap coordinates; generate rescales it in place when the
         * bitmap is downsampled.
         */
        private Rect region;
        /**
         * Defaults: 16 colors and a target area of 12544 pixels (112 x 112). resizeMaxDimension is
         * used only when resizeArea is zero or below.
         */
        private int maxColors = 16;
        private int resizeArea = 12544;
        private int resizeMaxDimension = -1;

        public Builder(Bitmap bitmap) {
            // Fails early on a null or recycled bitmap, before any pixels are read.
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("Bitmap is not valid");
            }
            // clearFilters removes this default filter as well.
            this.filters.add(DEFAULT_FILTER);
            this.bitmap = bitmap;
            this.swatches = null;
            this.targets.add(Target.LIGHT_VIBRANT);
            this.targets.add(Target.VIBRANT);
            this.targets.add(Target.DARK_VIBRANT);
            this.targets.add(Target.LIGHT_MUTED);
            this.targets.add(Target.MUTED);
            this.targets.add(Target.DARK_MUTED);
        }

        /**
         * Reads the whole bitmap, then copies the region one row at a time; the region must lie
         * inside the bitmap or arraycopy throws. Example: width 100 with region left 10, top 5
         * copies row i from index (5 + i) * 100 + 10.
         */
        private int[] getPixels(Bitmap bitmap) {
            int pixelsCount = bitmap.getWidth() * bitmap.getHeight();
            int[] pixels = new int[pixelsCount];
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            if (this.region == null) {
                return pixels;
            }
            int sWidth = this.region.width();
            int sHeight = this.region.height();
            int[] regionPixels = new int[(sWidth * sHeight)];

            for (int i = 0; i < sHeight; i++) {
                System.arraycopy(pixels, ((this.region.top + i) * bitmapWidth) + this.region.left, regionPixels, i * sWidth, sWidth);
            }

            return regionPixels;
        }

        /**
         * Example: a 200x200 bitmap has area 40000, above 12544, so the ratio is sqrt(12544 /
         * 40000) = 0.56 and the result is 112x112. A ratio of -1 means no scaling.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            final double scaleRatio;
            if (this.resizeArea > 0) {
                final int bitmapWidth = bitmap.getWidth();
                final int bitmapHeight = bitmap.getHeight();
                final int bitmapArea = bitmapWidth * bitmapHeight;
                if (bitmapArea > this.resizeArea) {
                    scaleRatio = Math.sqrt(((double) this.resizeArea) / ((double) bitmapArea));
                } else {
                    scaleRatio = -1;
                }
            } else if (this.resizeMaxDimension <= 0) {
                scaleRatio = -1;
            } else {
                final int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (maxDimension > this.resizeMaxDimension) {
                    scaleRatio = ((double) this.resizeMaxDimension) / ((double) maxDimension);
                } else {
                    scaleRatio = -1;
                }
            }

            // Returns the same instance when no scaling is needed; generate checks for this by
            // identity.
            if (scaleRatio <= 0) {
                return bitmap;
            } else {
                return Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scaleRatio), (int) Math.ceil(bitmap.getHeight() * scaleRatio), false);
            }
        }

        public Builder clearFilters() {
            this.filters.clear();
            return this;
        }

        /**
         * Scales the bitmap, adjusts the region, reads the pixels, quantizes them and builds the
         * Palette, then runs target selection.
         */
        public Palette generate() {
            List<Swatch> swatches;
            if (this.bitmap != null) {
                final Bitmap bitmap = scaleBitmap(this.bitmap);
                // Example: with scale 0.56, left 10 becomes floor(5.6) = 5 and right 150 becomes
                // ceil(84) = 84, capped at the scaled width. Rounding outward keeps the scaled
                // crop covering the original area.
                if (!(bitmap == this.bitmap || this.region == null)) {
                    double scale = ((double) bitmap.getWidth()) / ((double) this.bitmap.getWidth());
                    this.region.left = (int) Math.floor(((double) this.region.left) * scale);
                    this.region.top = (int) Math.floor(((double) this.region.top) * scale);
                    this.region.right = Math.min((int) Math.ceil(((double) this.region.right) * scale), bitmap.getWidth());
                    this.region.bottom = Math.min((int) Math.ceil(((double) this.region.bottom) * scale), bitmap.getHeight());
                }
                int[] pixels = getPixels(bitmap);
                int numColors = this.maxColors;
                // With an empty filter list the quantizer receives null rather than an empty
                // array.
                Filter[] filterArray = null;
                if (!this.filters.isEmpty()) {
                    List list = this.filters;
                    filterArray = (Filter[]) list.toArray(new Filter[list.size()]);
                }
                ColorCutQuantizer quantizedColors = new ColorCutQuantizer(pixels, numColors, filterArray);
                // Recycles only the scaled copy, after its pixels have been copied into the array;
                // the caller's bitmap is left alone.
                if (bitmap != this.bitmap) {
                    bitmap.recycle();
                }
                swatches = quantizedColors.getQuantizedColors();
            } else {
                swatches = this.swatches;
                if (swatches == null) {
                    throw new AssertionError();
                }
            }
            Palette palette = new Palette(swatches, this.targets);
            palette.generate();
            return palette;
        }
    }
}
