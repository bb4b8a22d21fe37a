/*
 * Reduces an image's pixels to a short list of swatches by median cut. The constructor rewrites
 * each pixel as a 15-bit RGB555 value and counts it in a histogram. It then zeroes colors the
 * filters reject and gathers the remaining distinct colors, in ascending order, into colorIndexes.
 * When no more than maxColors remain, each becomes its own swatch. Otherwise boxes covering ranges
 * of colorIndexes are split, largest volume first, and each box yields a population-weighted
 * average swatch. All boxes share colorIndexes and the histogram, and splitting reorders a box's
 * own range in place.
 */
package app.palette;

import android.graphics.Color;
import android.util.TimingLogger;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

final class ColorCutQuantizer {
    /**
     * Puts the largest-volume box at the head of the queue; volumes are at most 32*32*32 = 32768,
     * so the subtraction cannot overflow.
     */
    private static final Comparator<VBox> VBOX_COMPARATOR_VOLUME = new Comparator<VBox>() {
        @Override
        public int compare(VBox lhs, VBox rhs) {
            return rhs.getVolume() - lhs.getVolume();
        }
    };
    final int[] colorIndexes;
    final Palette.Filter[] filters;
    final int[] histogram;
    final TimingLogger timingLogger = null;
    /**
     * Scratch buffer reused by shouldIgnore and overwritten on every call.
     */
    private final float[] tmpHsl = new float[3];
    final List<Palette.Swatch> swatches;

    ColorCutQuantizer(int[] pixels, int maxColors, Palette.Filter[] filters) {
        this.filters = filters;
        // One bucket per 15-bit (RGB555) color
        this.histogram = new int[32768];
        for (int i = 0; i < pixels.length; i++) {
            int quantizedColor = quantizeColor(pixels[i]);
            // The caller's pixel array is overwritten with the quantized values, so it no longer
            // holds ARGB colors after construction.
            pixels[i] = quantizedColor;
            this.histogram[quantizedColor]++;
        }
        int distinctColorCount = 0;
        for (int color = 0; color < this.histogram.length; color++) {
            // Zeroing a rejected color keeps it out of the count below and out of every box.
            if (this.histogram[color] > 0 && shouldIgnore(color)) {
                this.histogram[color] = 0;
            }
            if (this.histogram[color] > 0) {
                distinctColorCount++;
            }
        }
        this.colorIndexes = new int[distinctColorCount];
        int distinctColorIndex = 0;
        // Scanning buckets in order leaves colorIndexes sorted ascending and holding only colors
        // with a nonzero count, which the box code relies on.
        for (int color = 0; color < this.histogram.length; color++) {
            if (this.histogram[color] > 0) {
                this.colorIndexes[distinctColorIndex] = color;
                distinctColorIndex++;
            }
        }
        // Also covers an image with no surviving colors, which yields an empty list.
        if (distinctColorCount <= maxColors) {
            this.swatches = new ArrayList();
            for (int j = 0; j < distinctColorCount; j++) {
                int color = this.colorIndexes[j];
                this.swatches.add(new Palette.Swatch(approximateToRgb888(color), this.histogram[color]));
            }
            return;
        }
        // Reached only with more distinct colors than maxColors; a maxColors below 1 makes the
        // PriorityQueue constructor throw IllegalArgumentException.
        this.swatches = splitBoxes(maxColors);
    }

    List<Palette.Swatch> getQuantizedColors() {
        return this.swatches;
    }

    // Swaps the given component into the most significant bits so that sorting orders by it;
    // a second call restores the original layout.
    static void reorderColors(int[] colorIndexes, int component, int start, int end) {
        switch (component) {
            // Codes match getLongestAxis: -3 is red, already in the top bits, so nothing moves; -2
            // is green and -1 is blue.
            case -3:
                return;
            case -2:
                for (int i = start; i <= end; i++) {
                    int color = colorIndexes[i];
                    // Example: r=3, g=20, b=7 becomes 20<<10 | 3<<5 | 7; a second pass reads red
                    // 20 and green 3 and swaps them back.
                    colorIndexes[i] = (green(color) << 10) | (red(color) << 5) | blue(color);
                }
                return;
            case -1:
                for (int i = start; i <= end; i++) {
                    int color = colorIndexes[i];
                    colorIndexes[i] = (blue(color) << 10) | (green(color) << 5) | red(color);
                }
                return;
        }
    }

    private static int approximateToRgb888(int color) {
        return approximateToRgb888(red(color), green(color), blue(color));
    }
    static int approximateToRgb888(int r, int g, int b) {
        return Color.rgb(modifyWordWidth(r, 5, 8), modifyWordWidth(g, 5, 8), modifyWordWidth(b, 5, 8));
    }
    private static int modifyWordWidth(int value, int currentWidth, int targetWidth) {
        // Widening shifts left, narrowing shifts right, and the mask keeps targetWidth bits: 200
        // narrows from 8 to 5 bits as 200>>3 = 25 and widens back as 25<<3 = 200, but 255 returns
        // as 31<<3 = 248 because the low bits are lost.
        return ((targetWidth > currentWidth ? value << (targetWidth - currentWidth) : value >> (currentWidth - targetWidth)) & ((1 << targetWidth) - 1));
    }

    private static int quantizeColor(int color) {
        // Keeps the top five bits of each channel, with red in bits 10-14, green in 5-9 and blue
        // in 0-4; alpha is discarded.
        return (modifyWordWidth(Color.red(color), 8, 5) << 10) | (modifyWordWidth(Color.green(color), 8, 5) << 5) | modifyWordWidth(Color.blue(color), 8, 5);
    }

    private List<Palette.Swatch> splitBoxes(int maxSize) {
        PriorityQueue<VBox> vboxPq = new PriorityQueue(maxSize, VBOX_COMPARATOR_VOLUME);
        vboxPq.offer(new VBox(0, this.colorIndexes.length - 1));
        splitRecursively(vboxPq, maxSize);
        return filterSwatches(vboxPq);
    }

    private void splitRecursively(PriorityQueue<VBox> vboxPq, int maxSize) {
        // Each pass removes the largest box, splits it and re-offers both halves, growing the
        // queue by one until it holds maxSize boxes.
        while (vboxPq.size() < maxSize) {
            VBox vbox = vboxPq.poll();
            // A one-color box has volume 1, the smallest possible, so when the head cannot split,
            // no box in the queue can.
            if (vbox == null || !vbox.canSplit()) {
                return;
            }
            vboxPq.offer(vbox.splitBox());
            // Re-offered after splitBox has refitted it, so its smaller volume now decides its
            // place.
            vboxPq.offer(vbox);
        }
    }

    private List<Palette.Swatch> filterSwatches(Collection<VBox> vboxes) {
        ArrayList arrayList = new ArrayList(vboxes.size());
        for (VBox vbox : vboxes) {
            Palette.Swatch swatch = vbox.getAverageSwatch();
            // An average can land on a color the filters reject even though every member passed,
            // so swatches are checked again and fewer than maxSize may result.
            if (!isFilteredSwatch(swatch)) {
                arrayList.add(swatch);
            }
        }
        return arrayList;
    }

    private boolean isFilteredSwatch(Palette.Swatch swatch) {
        return isFiltered(swatch.getRgb(), swatch.getHsl());
    }

    private boolean shouldIgnore(int color) {
        int rgb = approximateToRgb888(color);
        ColorUtils.colorToHSL(rgb, this.tmpHsl);
        return isFiltered(rgb, this.tmpHsl);
    }

    private boolean isFiltered(int rgb, float[] hsl) {
        // A color is filtered as soon as one filter rejects it; with null or no filters, every
        // color is kept.
        if (this.filters != null && this.filters.length > 0) {
            for (Palette.Filter filter : this.filters) {
                if (!filter.isAllowed(rgb, hsl)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    static int red(int color) {
        // Reads the 5-bit red field of a packed 15-bit color; green and blue below read bits 5-9
        // and 0-4.
        return (color >> 10) & 31;
    }

    static int green(int color) {
        return (color >> 5) & 31;
    }

    static int blue(int color) {
        return color & 31;
    }

    /**
     * Covers the inclusive range lowerIndex..upperIndex of colorIndexes and caches that range's
     * per-channel bounds and total pixel count, which fitBox must recompute whenever the range
     * changes.
     */
    private class VBox {
        private int lowerIndex;
            private int maxB;
            private int maxG;
        private int maxRed;
            private int minB;
            private int minG;
        private int minRed;
        private int population;
        private int upperIndex;

        VBox(int lowerIndex, int upperIndex) {
            this.lowerIndex = lowerIndex;
            this.upperIndex = upperIndex;
            fitBox();
        }

        final int getVolume() {
            // The +1 on each axis gives a single-color box a volume of 1 rather than 0.
            return (this.maxRed - this.minRed + 1) * (this.maxG - this.minG + 1) * (this.maxB - this.minB + 1);
        }

        final boolean canSplit() {
            return getColorCount() > 1;
        }

        final int getColorCount() {
            return (this.upperIndex - this.lowerIndex) + 1;
        }

        final void fitBox() {
            int[] colorIndexes = ColorCutQuantizer.this.colorIndexes;
            int[] hist = ColorCutQuantizer.this.histogram;
            int population = 0;
            int minRed = Integer.MAX_VALUE;
            int maxRed = Integer.MIN_VALUE;
            int minGreen = Integer.MAX_VALUE;
            int maxGreen = Integer.MIN_VALUE;
            int minBlue = Integer.MAX_VALUE;
            int maxBlue = Integer.MIN_VALUE;
            for (int i = this.lowerIndex; i <= this.upperIndex; i++) {
                int color = colorIndexes[i];
                population += hist[color];
                int r = ColorCutQuantizer.red(color);
                int g = ColorCutQuantizer.green(color);
                int b = ColorCutQuantizer.blue(color);
                if (r > maxRed) {
                    maxRed = r;
                }
                if (r < minRed) {
                    minRed = r;
                }
                if (g > maxGreen) {
                    maxGreen = g;
                }
                if (g < minGreen) {
                    minGreen = g;
                }
                if (b > maxBlue) {
                    maxBlue = b;
                }
                if (b < minBlue) {
                    minBlue = b;
                }
            }
            this.minRed = minRed;
            this.maxRed = maxRed;
            this.minG = minGreen;
            this.maxG = maxGreen;
            this.minB = minBlue;
            this.maxB = maxBlue;
            this.population = population;
        }

        final Palette.Swatch getAverageSwatch() {
            int[] colorIndexes = ColorCutQuantizer.this.colorIndexes;
            int[] hist = ColorCutQuantizer.this.histogram;
            int redSum = 0;
            int totalPopulation = 0;
            int greenSum = 0;
            int blueSum = 0;
            for (int i = this.lowerIndex; i <= this.upperIndex; i++) {
                int color = colorIndexes[i];
                int colorPopulation = hist[color];
                totalPopulation += colorPopulation;
                redSum += ColorCutQuantizer.red(color) * colorPopulation;
                greenSum += ColorCutQuantizer.green(color) * colorPopulation;
                blueSum += ColorCutQuantizer.blue(color) * colorPopulation;
            }
            // Means are taken in 5-bit space and then widened: red 10 with 3 pixels and red 20
            // with 1 pixel give 50 / 4 = 12.5, which rounds to 13 and widens to 104. Every member
            // has a nonzero count, so total is never 0.
            float total = totalPopulation;
            int redMean = Math.round(redSum / total);
            int greenMean = Math.round(greenSum / total);
            int blueMean = Math.round(blueSum / total);
            return new Palette.Swatch(ColorCutQuantizer.approximateToRgb888(redMean, greenMean, blueMean), totalPopulation);
        }

        final VBox splitBox() {
            if (!canSplit()) {
                throw new IllegalStateException("Can not split a box with only 1 color");
            }
            // splitPoint lies in lowerIndex..upperIndex-1, so both halves keep at least one color;
            // the new box takes the upper part and this box is refitted to the lower.
            int splitPoint = findSplitPoint();
            VBox newBox = new VBox(splitPoint + 1, this.upperIndex);
            this.upperIndex = splitPoint;
            fitBox();
            return newBox;
        }

        final int getLongestAxis() {
            int redLength = this.maxRed - this.minRed;
            int greenLength = this.maxG - this.minG;
            int blueLength = this.maxB - this.minB;
            // Ties favor red, then green.
            if (redLength >= greenLength && redLength >= blueLength) {
                return -3;
            }
            if (greenLength >= redLength && greenLength >= blueLength) {
                return -2;
            }
            return -1;
        }

        final int findSplitPoint() {
            int longestDimension = getLongestAxis();
            int[] colors = ColorCutQuantizer.this.colorIndexes;
            int[] hist = ColorCutQuantizer.this.histogram;
            // With the chosen channel in the top bits, a plain integer sort orders the range by
            // that channel, using the other channels as tie-breakers; the second call restores the
            // normal layout.
            ColorCutQuantizer.reorderColors(colors, longestDimension, this.lowerIndex, this.upperIndex);
            Arrays.sort(colors, this.lowerIndex, this.upperIndex + 1);
            ColorCutQuantizer.reorderColors(colors, longestDimension, this.lowerIndex, this.upperIndex);
            // Walks the sorted range until the running pixel count reaches half the population.
            // Counts 5,1,1,1 give half 4, reached at the first color; counts 1,9 give half 5,
            // reached only at the last color, so min caps the split at upperIndex-1 to keep the
            // upper box non-empty.
            int i = this.population / 2;
            int median = this.lowerIndex;
            int count = 0;
            while (median <= this.upperIndex) {
                count += hist[colors[median]];
                if (count >= i) {
                    return Math.min(this.upperIndex - 1, median);
                }
                median++;
            }
            return this.lowerIndex;
        }
    }
}
