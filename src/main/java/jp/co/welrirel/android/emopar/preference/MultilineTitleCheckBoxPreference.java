/*
 * Checkbox preference whose title can wrap onto several lines. Each constructor only forwards to
 * CheckBoxPreference. onBindViewHolder lets the base class bind the row first, then turns off
 * single-line mode on the standard title view, so the wrapping survives every rebind.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class MultilineTitleCheckBoxPreference extends CheckBoxPreference {

    public MultilineTitleCheckBoxPreference(Context context) {
        super(context);
    }

    public MultilineTitleCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineTitleCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultilineTitleCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A row layout without android.R.id.title gives null and is left as the base class bound
        // it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
