package app.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

/**
 * Finds a most dominant (representative) color within a particular bitmap.
 */
public abstract class DominantColorFinder {

	/**
	 * Works in two passes. The first finds the hue with the largest summed saturation*value. The
	 * second picks, among kept pixels of that hue, the color whose saturation/value bucket weighs
	 * most. Returns opaque black when no pixel qualifies.
	 */
	public static int findDominantColor(final Bitmap source, int maxSamples) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		// Sampling step so that about maxSamples pixels are read. For example, 400x300 with 1200
		// samples gives sqrt(100) = 10.
		int inc = (int) Math.sqrt((height * width) / maxSamples);
		if (inc < 1) {
			inc = 1;
		}

		int dominantHue = -1;
		// Summarize saturation*value by hue. Low saturation or value weighs
		// less.
		final float[] sampleHue = new float[360];
		float maxHueCount = -1;

		final float[] hsvValues = new float[3];
		final int[] pickedColors = new int[maxSamples];
		int pickedIndex = 0;
		for (int y = 0; y < height; y += inc) {
			for (int x = 0; x < width; x += inc) {
				final int color = source.getPixel(x, y);
				// Ignore colors with alpha channel below 50%.
				if (((color >> 24) & 0xff) < 0x80) {
					continue;
				}
				// Forces full alpha so the kept color and its HSV ignore transparency.
				final int opaqueColor = 0xff000000 | color;
				Color.colorToHSV(opaqueColor, hsvValues);
				// Take hue channel as the first key.
				final int hue = (int) hsvValues[0];
				if (hue < 0 || hue >= 360) {
					continue;
				}
				// Only the first maxSamples accepted pixels are kept for the second pass. Later
				// ones still count toward the hue totals.
				if (pickedIndex < maxSamples) {
					pickedColors[pickedIndex++] = opaqueColor;
				}

				// Sum weighted color counts (by saturation*value) & find most
				// dominant hue.
				final float hueCount = (hsvValues[1] * hsvValues[2]) + sampleHue[hue];
				sampleHue[hue] = hueCount;
				if (hueCount > maxHueCount) {
					maxHueCount = hueCount;
					dominantHue = hue;
				}
			}
		}
		final SparseArray<Float> sampleColors = new SparseArray<Float>();
		int dominantColor = 0xff000000;
		float maxLuminance = -1;
		for (int i = 0; i < pickedIndex; i++) {
			final int color = pickedColors[i];
			Color.colorToHSV(color, hsvValues);
			final int hue = (int) hsvValues[0];
			// Ignores colors with hue other than most dominant.
			if (hue != dominantHue) {
				continue;
			}
			// Sum weighted color counts (by saturation*value) & find the most
			// dominant color.
			final float saturation = hsvValues[1];
			final float value = hsvValues[2];
			// Bucket key at 1% steps of saturation and value. For example, s=0.5, v=0.8 gives 50 +
			// 8000 = 8050.
			final int key = (int) (saturation * 100) + (int) (value * 10000);
			float sampleCount = saturation * value;
			final Float prevCount = sampleColors.get(key);
			if (prevCount != null) {
				sampleCount += prevCount;
			}
			sampleColors.put(key, sampleCount);
			if (sampleCount > maxLuminance) {
				maxLuminance = sampleCount;
				dominantColor = color;
			}
		}
		return dominantColor;
	}

}
