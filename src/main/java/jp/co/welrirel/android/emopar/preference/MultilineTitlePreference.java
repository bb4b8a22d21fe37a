/*
 * Plain preference whose title can wrap onto several lines. The constructors only forward to
 * Preference. onBindViewHolder lets the base class bind first and then clears single-line mode on
 * the standard title view, so each rebind keeps the wrapping.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class MultilineTitlePreference extends Preference {

    public MultilineTitlePreference(Context context) {
        super(context);
    }

    public MultilineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineTitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultilineTitlePreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without the standard title view gives null and is left unchanged.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
