/*
 * Keeps three parallel twelve-entry arrays of string and drawable resource ids whose entries
 * belong together by index, and exposes them as lists or paired with ResourceKeys.KEYS in a map.
 */
package app.settings;

import category.ResourceKeys;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;

public abstract class IconResources {
    /**
     * Order must stay aligned with the two drawable arrays and with ResourceKeys.KEYS, since every
     * lookup pairs entries by position only.
     */
    private static final Integer[] titleIds = {R.string.voicecommand_release_text_a, R.string.voicecommand_release_text_k, R.string.voicecommand_release_text_s, R.string.voicecommand_release_text_t, R.string.voicecommand_release_text_n, R.string.voicecommand_release_text_h, R.string.voicecommand_release_text_m, R.string.voicecommand_release_text_y, R.string.voicecommand_release_text_r, R.string.voicecommand_release_text_w, R.string.voicecommand_release_text_other, R.string.voicecommand_release_text_another};
    private static final Integer[] iconIds = {R.drawable.ic_a, R.drawable.ic_k, R.drawable.ic_s, R.drawable.ic_t, R.drawable.ic_n, R.drawable.ic_h, R.drawable.ic_m, R.drawable.ic_y, R.drawable.ic_r, R.drawable.ic_w, R.drawable.ic_another, R.drawable.ic_see};
    private static final Integer[] activeIconIds = {R.drawable.ic_a_active, R.drawable.ic_k_active, R.drawable.ic_s_active, R.drawable.ic_t_active, R.drawable.ic_n_active, R.drawable.ic_h_active, R.drawable.ic_m_active, R.drawable.ic_y_active, R.drawable.ic_r_active, R.drawable.ic_w_active, R.drawable.ic_another_active, R.drawable.ic_see_active};

    /**
     * Returns a fixed-size list view backed by the static array.
     */
    public static List getTitleIds() {
        return Arrays.asList(titleIds);
    }

    public static List getActiveIconIds() {
        return Arrays.asList(activeIconIds);
    }

    /**
     * Values are title string ids, not drawables, kept in KEYS order by the LinkedHashMap; a KEYS
     * array longer than twelve would throw ArrayIndexOutOfBoundsException at titleIds[i].
     */
    public static Map getKeyIconMap() {
        Map map = new LinkedHashMap();
        int i = 0;
        while (true) {
            String[] strArr = ResourceKeys.KEYS;
            if (i >= strArr.length) {
                return map;
            }
            map.put(strArr[i], titleIds[i]);
            i++;
        }
    }
}
