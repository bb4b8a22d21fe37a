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

    /**
     * The constructors only forward to SwitchPreference; the switch and listener are wired when
     * the row is bound.
     */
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

    private SwitchCompat switchView = null;
    private Preference.d_2 listener = null;

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Q0(isChecked);
        listener.a(this, isChecked);
    }

    /**
     * Tapping the row toggles the switch, so the change runs through onSwitchChanged just like a
     * direct switch tap.
     */
    private void onItemClick(View view) {
        switchView.setChecked(!switchView.isChecked());
    }

    @Override
    public void A0(Preference.d_2 listener) {
        // Stored so that onSwitchChanged can forward every new switch state to it, after Q0.
        super.A0(listener);
        this.listener = listener;
    }

    @Override
    public void U(androidx.preference.h_2 holder) {
        super.U(holder);

        View parent = holder.itemView;

        // Looked up again on each bind; switchView therefore refers to the latest bound row view.
        switchView = (SwitchCompat)parent.findViewById(R.id.cBackupSwitchView);
        switchView.setChecked(P0());
        switchView.setOnCheckedChangeListener(this::onSwitchChanged);
        parent.setOnClickListener(this::onItemClick);
    }

    /**
     * Ignored before the first bind, while switchView is still null.
     */
    public void setSwitchChecked(boolean checked) {
        if(switchView != null) {
            switchView.setChecked(checked);
        }
    }
}
