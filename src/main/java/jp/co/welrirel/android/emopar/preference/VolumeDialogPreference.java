package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The volume row of the basic settings; SettingBasicActivity opens app.settings'
 * VolumeDialogPreference dialog for it.
 */
public class VolumeDialogPreference extends DialogPreference {

    public VolumeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
