/*
 * A plain androidx Preference subclass with no added behavior; its three constructors pass their
 * arguments straight to Preference, which lets preference XML inflate it.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class WidgetSettingSummary extends Preference  {
    public WidgetSettingSummary(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WidgetSettingSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WidgetSettingSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
