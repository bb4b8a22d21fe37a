/*
 * Removes every newline from text passed to setText when the screen density is in (3.0, 3.375] or
 * (4.0, 4.5], or when the font scale is above 1.0; otherwise the text is shown unchanged.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.DebugLog;

public class VariableWordWrapTextView extends AppCompatTextView {

    private static final String LOG_TAG = "VariableWordWrapTextView";
    private static final float LOW_DENSITY = 3.0f;
    private static final float HIGH_DENSITY_PHONE = 3.375f;
    private static final float HIGH_DENSITY_TABLET = 4.5f;
    private static final float FONT_SCALE_BOLD = 1.0f;

    public VariableWordWrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean shouldStripNewlines() {
        float density = getResources().getDisplayMetrics().density;
        DebugLog.debugLog(LOG_TAG, "density = " + density);
        float fontScale = getResources().getConfiguration().fontScale;
        DebugLog.debugLog(LOG_TAG, "font scale = " + fontScale);
        // Example: density 3.0 keeps newlines, 3.375 removes them and 4.0 keeps them, while a font
        // scale of 1.1 removes them at any density.
        boolean isHighDensity = LOW_DENSITY < density && density <= HIGH_DENSITY_PHONE
                || 4.0f < density && density <= HIGH_DENSITY_TABLET;
        return isHighDensity || FONT_SCALE_BOLD < fontScale;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        // Converting to String drops any styling spans, even when no newline is removed.
        String value = text.toString();
        // 特定の画面密度または文字拡大時は改行を除去する
        if (shouldStripNewlines()) {
            value = value.replaceAll("\n", "");
        }
        super.setText(value, type);
    }
}
