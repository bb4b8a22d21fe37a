/*
 * Preference dialog whose constructor clears both button texts on the NFP edition and builds a
 * two-item entry list from string resources.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class SettingLiveEffectModeDialogPreference extends DialogPreference {

    // 初期インデックス
    private static final int DEFAULT_INDEX = 0;

    // 選択したインデックス
    private int selectedIndex = DEFAULT_INDEX;
    private int savedIndex = -1;
    private boolean valueSet = false;

    // 選択肢文字列配列
    final private CharSequence[] entries;

    /**
     * On the NFP edition the constructor clears both button texts before the entries are built.
     */
    public SettingLiveEffectModeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if( EditionUtility.isNfpEdition(getContext())) {
            setPositiveButtonText(null);
            setNegativeButtonText(null);
        }
        String mEntry_SR = getContext().getString(2131887533);
        String mEntry_NR = getContext().getString(2131887532);
        // The order sets the indices: the first resource is index 0 (DEFAULT_INDEX) and the second
        // is index 1.
        entries = new CharSequence[]{mEntry_SR, mEntry_NR};
    }

}
