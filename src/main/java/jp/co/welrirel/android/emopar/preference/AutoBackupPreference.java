/*
 * A settings switch row whose on/off state is driven by a SwitchCompat found in the bound row
 * view. Binding copies the stored checked value into that switch and wires up two paths: flipping
 * the switch directly, or tapping anywhere on the row, which toggles the switch. Either way, the
 * switch's change callback stores the new value with setChecked and then reports it to the
 * listener saved by setOnPreferenceChangeListener.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import jp.co.welrirel.android.emopar.R;

public class AutoBackupPreference extends SwitchPreference {

    public AutoBackupPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AutoBackupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoBackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoBackupPreference(Context context) {
        super(context);
    }

    /**
     * Null until the first onBindViewHolder, and replaced on every bind by the switch in the newly
     * bound row.
     */
    private SwitchCompat switchView = null;
    private Preference.OnPreferenceChangeListener listener = null;

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        setChecked(isChecked);
        listener.onPreferenceChange(this, isChecked);
    }

    /**
     * Only toggles the view. The checked-change callback that follows does the saving and
     * notifying.
     */
    private void onItemClick(View view) {
        switchView.setChecked(!switchView.isChecked());
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        // The listener is kept so onSwitchChanged can pass each new switch state on to it after
        // setChecked.
        super.setOnPreferenceChangeListener(listener);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View parent = holder.itemView;

        switchView = (SwitchCompat)parent.findViewById(R.id.rrBackupSwitchView);
        switchView.setChecked(isChecked());
        switchView.setOnCheckedChangeListener(this::onSwitchChanged);
        parent.setOnClickListener(this::onItemClick);
    }

    /**
     * Does nothing before the first bind. After that, a real change of state runs onSwitchChanged,
     * so the stored value and the listener follow as well.
     */
    public void setSwitchChecked(boolean checked) {
        if(switchView != null) {
            switchView.setChecked(checked);
        }
    }
}
