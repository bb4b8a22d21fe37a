/*
 * A settings switch row that shows its value through a SwitchCompat taken from the bound row view.
 * On each bind the switch gets the stored checked value, and a tap on the row toggles it. A change
 * of switch state is the single path that saves the value with setChecked and tells the listener
 * kept from setOnPreferenceChangeListener.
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

public class CocoroBackupPreference extends SwitchPreference {

    public CocoroBackupPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CocoroBackupPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CocoroBackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CocoroBackupPreference(Context context) {
        super(context);
    }

    /**
     * Set only in onBindViewHolder, so it stays null until the row has been bound once.
     */
    private SwitchCompat switchView = null;
    private Preference.OnPreferenceChangeListener listener = null;

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        setChecked(isChecked);
        listener.onPreferenceChange(this, isChecked);
    }

    /**
     * Routes the row tap through the switch, so the save-and-notify logic lives only in
     * onSwitchChanged.
     */
    private void onItemClick(View view) {
        switchView.setChecked(!switchView.isChecked());
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        // Stored so that onSwitchChanged can forward every new switch state to it, after setChecked.
        super.setOnPreferenceChangeListener(listener);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View parent = holder.itemView;

        switchView = (SwitchCompat)parent.findViewById(R.id.cBackupSwitchView);
        // Makes a newly bound switch match the stored value before user input is wired up.
        switchView.setChecked(isChecked());
        switchView.setOnCheckedChangeListener(this::onSwitchChanged);
        parent.setOnClickListener(this::onItemClick);
    }

    /**
     * This is ignored while unbound. Otherwise, an actual state change also saves the value and
     * notifies the listener through onSwitchChanged.
     */
    public void setSwitchChecked(boolean checked) {
        if(switchView != null) {
            switchView.setChecked(checked);
        }
    }
}
