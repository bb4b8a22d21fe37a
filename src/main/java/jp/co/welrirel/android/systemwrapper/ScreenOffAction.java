/*
 * Chooses the intent action for the screen turning off once per process and caches it under the
 * class lock.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public abstract class ScreenOffAction {
    private static final List sharpManufacturers = Arrays.asList("SHARP", "KXU", "JWT", "MZW");

    private static String screenOffAction = null;
    public static synchronized String getScreenOffAction(Context context) {
        if (null == screenOffAction) {
            // Non-standard editions get the platform action when the manufacturer property is
            // outside the list or the edition is NFP; every other case gets the custom action. For
            // example, a LITE edition from a listed manufacturer gets the custom action.
            if (!EditionUtility.isStandardEdition(context) && (
                    !sharpManufacturers.contains(SystemPropertyReader.getString("ro.product.manufacturer"))
                            || EditionUtility.isNfpEdition(context)
            )) {
                screenOffAction = Intent.ACTION_SCREEN_OFF;
            } else {
                screenOffAction = "jp.co.welrirel.android.intent.action.NONORDERED_SCREEN_OFF";
            }
        }
        return screenOffAction;
    }
}
