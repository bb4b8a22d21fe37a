/*
 * Checks Build.PRODUCT against two fixed product lists: isListedModel matches either list, and
 * isSecondListedModel matches only the second.
 */
package jp.co.welrirel.android.systemwrapper;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public abstract class ThreadGuard {
    private static final List listOfModels = Arrays.asList(new String[]{"DM-01J"});

    private static final List listOfModels2 = Arrays.asList(new String[]{"SH-02G", "DM-01H"});

    public static boolean isListedModel() {
        return listOfModels.contains(Build.PRODUCT) || listOfModels2.contains(Build.PRODUCT);
    }

    public static boolean isSecondListedModel() {
        return listOfModels2.contains(Build.PRODUCT);
    }
}
