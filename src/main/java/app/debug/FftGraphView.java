/*
 * Custom View that draws a log-frequency spectrum from interleaved byte FFT data over a fixed
 * grid. computeLayout runs from onWindowFocusChanged, or from onDraw when the size has changed. It
 * derives the pixel scale, grid positions, bar rectangles and bar gradient from the current width
 * and height. onDraw then draws the grid and, once setFftData has given bytes, either one line per
 * bin or twelve peak bars, chosen by bandMode. Bin frequencies scale with samplingRateKhz, so
 * setSamplingRate should be called first.
 */
package app.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.DebugLog;

public class FftGraphView extends View {
    /**
     * Magnitude ceiling for one byte pair: each part is at most 128 in size, so sqrt(re²+im²) ≤
     * 128·√2 ≈ 181.02, and 20·log10 of that is about 45.15.
     */
    private static float maxDecibel;
    private float logOffset;
    private float[] verticalGridX;
    private float[] horizontalGridY;
    private byte[] fftData;
    private boolean bandMode;
    private float pixelsPerLogUnit;
    private int lastWidth;
    private int lastHeight;
    private Paint barPaint;
    private Paint gridPaint;
    private int bandCount;
    private RectF[] bandRects;
    private int bandWidth;
    private float[] bandLevels;
    private int startX;
    private int samplingRateKhz;

    static {
        FftGraphView.maxDecibel = (float)(Math.log10(128.0 * Math.sqrt(2.0)) * 20.0);
    }

    public FftGraphView(final Context context) {
        super(context);
        this.init();
    }

    private void computeLayout() {
        // Here minDecade is 0 and maxDecade is 5, giving 9 + 27 + 2 = 38 slots: four full decades
        // plus 10 kHz and 20 kHz.
        final int minDecade = (int)Math.floor(Math.log10(1.0));
        final int maxDecade = (int)Math.ceil(Math.log10(22050.0));
        DebugLog.debugLog("FftGraphView", "x-axis freq " + minDecade + " to " + maxDecade);
        // Pixels per decade across 1 to 22050: a 1080-px width gives 1080 / 4.3434 ≈ 248.65.
        // logOffset is log10(1) times that, which is 0.
        this.pixelsPerLogUnit = (float)(this.getWidth() / (Math.log10(22050.0) - Math.log10(1.0)));
        this.logOffset = (float)(Math.log10(1.0) * this.pixelsPerLogUnit);
        DebugLog.debugLog("FftGraphView", "x-axis band " + this.pixelsPerLogUnit + ", " + this.logOffset);
        // One vertical line for each step 1..9 of every decade in the frequency range
        this.verticalGridX = new float[(int)(22050.0 / Math.pow(10.0, maxDecade - 1)) + (10 - (int)(1.0 / Math.pow(10.0, minDecade))) + (maxDecade - minDecade - 2) * 9];
        final int left = 0;
        final int right = this.getWidth();
        DebugLog.debugLog("FftGraphView", "zero coord " + left + ", " + right);
        int i = minDecade;
        int gridCount = 0;
        while (i < maxDecade) {
            for (int j = 1; j < 10; ++j) {
                // At that scale 1 kHz sits at 3 · 248.65 ≈ 746 px. Values above 22050 fall past
                // the right edge and are skipped, which keeps the count within the array.
                final float x = (float)Math.log10(Math.pow(10.0, i) * j) * this.pixelsPerLogUnit - this.logOffset;
                if (x >= left && x <= right) {
                    this.verticalGridX[gridCount] = x;
                    ++gridCount;
                }
            }
            ++i;
        }
        // 45.15 / 10 rounds up to 5 rows of 10 dB, giving six lines at 0, h/5 … h.
        final int ceil = (int)Math.ceil(FftGraphView.maxDecibel / 10.0f);
        final float rowHeight = this.getHeight() / (float)ceil;
        this.horizontalGridY = new float[ceil + 1];
        for (int k = 0; k <= ceil; ++k) {
            this.horizontalGridY[k] = k * rowHeight;
        }
        this.startX = (int)(Math.log10(40.0) * this.pixelsPerLogUnit - this.logOffset);
        // Bars span 40 Hz to 28000 Hz, split into bandCount equal integer widths. At 1080 px,
        // startX is 398, the end is 1105 and bandWidth is (1105 − 398) / 12 = 58.
        this.bandWidth = ((int)(Math.log10(28000.0) * this.pixelsPerLogUnit - this.logOffset) - this.startX) / this.bandCount;
        final int bottom = this.getHeight();
        for (int l = 0; l < this.bandCount; ++l) {
            final RectF rectF = this.bandRects[l];
            rectF.bottom = (float)bottom;
            // Top equals bottom, so each bar has no height until drawSpectrum sets its top; the
            // 4-px inset leaves a gap before each bar.
            rectF.top = bottom;
            rectF.left = this.startX + this.bandWidth * l + 4.0f;
            rectF.right = rectF.left + this.bandWidth - 4.0f;
        }
        // The gradient runs from holo_blue_dark at the bottom to white at the top, so a bar's
        // colour depends on pixel height, not on level.
        this.barPaint.setShader(new LinearGradient(0.0f, (float)bottom, 0.0f, 0.0f, ContextCompat.getColor(this.getContext(), android.R.color.holo_blue_dark), ContextCompat.getColor(this.getContext(), android.R.color.white), Shader.TileMode.CLAMP));
    }

    private void drawSpectrum(final Canvas canvas) {
        final int height = this.getHeight();
        // Bytes are read as real/imaginary pairs, so there are length/2 bins. Bin 0 is skipped
        // because its frequency is 0 and log10(0) is negative infinity.
        final int binCount = this.fftData.length / 2;
        if (this.bandMode) {
            for (int i = 0; i < this.bandCount; ++i) {
                this.bandLevels[i] = 0.0f;
            }
            // Keep the peak magnitude of each band
            for (int j = 1; j < binCount; ++j) {
                // The bin frequency is samplingRateKhz·j/2 in int arithmetic, then divided by
                // binCount. The band is (x − startX) cast to int and divided by bandWidth, so
                // positions up to one band left of startX truncate to 0 and count toward the first
                // band.
                final int band = (int)((float)(Math.log10((float)(this.samplingRateKhz * j / 2) / binCount) * this.pixelsPerLogUnit) - this.logOffset - this.startX) / this.bandWidth;
                if (band >= 0 && band < this.bandCount) {
                    final float magnitude = (float)Math.sqrt(Math.pow(this.fftData[j * 2], 2.0) + Math.pow(this.fftData[j * 2 + 1], 2.0));
                    if (magnitude > 0.0f && this.bandLevels[band] < magnitude) {
                        this.bandLevels[band] = magnitude;
                    }
                }
            }
            for (int k = 0; k < this.bandCount; ++k) {
                // The peak is divided by maxDecibel before log10. Peaks under about 45.15 give a
                // negative level, and a band with no energy gives negative infinity, so top lands
                // below the bottom.
                final float level = (float)(Math.log10(this.bandLevels[k] / FftGraphView.maxDecibel) * 20.0);
                final RectF rectF = this.bandRects[k];
                // The bar rises by level/30 of the height. A peak of 181 gives 20·log10(181 / 45.15)
                // ≈ 12.1, about 0.4 of the height.
                rectF.top = height - level / 30.0f * height;
                canvas.drawRect(this.bandRects[k], this.barPaint);
            }
        }
        else {
            final int right = this.getWidth();
            final int left = 0;
            // 50 dB full scale, matching the five 10-dB grid rows; a magnitude of 181 reaches
            // 45.15 / 50 ≈ 0.9 of the height.
            final float fullScaleDb = (float)(Math.ceil(FftGraphView.maxDecibel / 10.0f) * 10.0);
            for (int l = 1; l < binCount; ++l) {
                final float frequency = (float)(this.samplingRateKhz * l / 2) / binCount;
                float decibel = (float)(Math.log10((float)Math.sqrt(Math.pow(this.fftData[l * 2], 2.0) + Math.pow(this.fftData[l * 2 + 1], 2.0))) * 20.0);
                // Magnitudes below 1, including 0 whose log is negative infinity, clamp to 0 dB,
                // so no line rises.
                if (decibel < 0.0f) {
                    decibel = 0.0f;
                }
                final float x = (float)(Math.log10(frequency) * this.pixelsPerLogUnit) - this.logOffset;
                if (x >= left && x <= right) {
                    canvas.drawLine(x, height - decibel / fullScaleDb * height, x, (float)height, this.barPaint);
                }
            }
        }
    }

    private void drawGrid(final Canvas canvas) {
        final float[] verticalGridX = this.verticalGridX;
        for (int length = verticalGridX.length, i = 0; i < length; ++i) {
            final float x = verticalGridX[i];
            canvas.drawLine(x, 0.0f, x, (float)this.getHeight(), this.gridPaint);
        }
        final int width = this.getWidth();
        final float[] horizontalGridY = this.horizontalGridY;
        for (int length2 = horizontalGridY.length, j = 0; j < length2; ++j) {
            final float y = horizontalGridY[j];
            canvas.drawLine(0.0f, y, (float)width, y, this.gridPaint);
        }
    }

    private void init() {
        this.bandCount = 12;
        this.bandMode = false;
        this.bandRects = new RectF[this.bandCount];
        for (int i = 0; i < this.bandCount; ++i) {
            this.bandRects[i] = new RectF();
        }
        this.bandLevels = new float[this.bandCount];
        (this.barPaint = new Paint()).setStrokeWidth(1.0f);
        this.barPaint.setAntiAlias(true);
        (this.gridPaint = new Paint()).setStrokeWidth(1.0f);
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.primary_text_light));
    }

    public void setFftData(final byte[] fftData) {
        this.fftData = fftData;
        // Keeps the given array itself and asks for a redraw; onDraw draws the spectrum only once
        // this is non-null.
        this.invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // lastWidth and lastHeight change only in onWindowFocusChanged, so while the size differs
        // from them every draw recomputes the layout.
        if (this.lastWidth != this.getWidth() || this.lastHeight != this.getHeight()) {
            this.computeLayout();
        }
        this.drawGrid(canvas);
        if (this.fftData == null) {
            return;
        }
        this.drawSpectrum(canvas);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        this.lastHeight = this.getHeight();
        this.lastWidth = this.getWidth();
        DebugLog.debugLog("FftGraphView", "onWindowFocusChanged() " + this.lastWidth + ", " + this.lastHeight);
        // Layout needs a positive size: a zero width makes bandWidth 0, and drawSpectrum divides
        // by it.
        if (this.lastWidth > 0 && this.lastHeight > 0) {
            this.computeLayout();
        }
    }

    public void setSamplingRate(final int samplingRate) {
        // Integer division drops the remainder: 44100 becomes 44 and 48000 becomes 48.
        this.samplingRateKhz = samplingRate / 1000;
    }
}
