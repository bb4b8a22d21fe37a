/*
 * Builds the list of pedometer content URIs for an attach level. Levels 0 to 6 get one level URI
 * from PedometerUris. When tryDeprecated is at most 1, levels 0, 1 and 3 also get a
 * PedometerProvider URI. Other levels yield an empty list, and a URI whose class cannot be linked
 * is left out rather than failing the call.
 */
package jp.co.welrirel.android.systemwrapper;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.pedometerapp.PedometerProvider;
import jp.co.welrirel.android.pedometerapp.PedometerUris;

public abstract class PedometerContentUris {
    /**
     * Passes tryDeprecated 0, so the PedometerProvider URI is always considered: level 3 gives
     * LEVEL_3 then CONTENT_URI_PEDOMETER_INFO, and level 2 gives only LEVEL_2.
     */
    public static List getContentUris(int attachLevel) {
        return buildContentUris(attachLevel, 0);
    }

    // A LinkageError while loading a URI class is ignored and that URI is skipped
    public static List buildContentUris(int attachLevel, int tryDeprecated) {
        List contentUris = new ArrayList();
        switch (attachLevel) {
            case 0:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_0);
                } catch (LinkageError ex) {
                }
                break;
            case 1:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_1);
                } catch (LinkageError ex2) {
                }
                break;
            case 2:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_2);
                } catch (LinkageError ex3) {
                }
                break;
            case 3:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_3);
                } catch (LinkageError ex4) {
                }
                break;
            case 4:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_4);
                } catch (LinkageError ex5) {
                }
                break;
            case 5:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_5);
                } catch (LinkageError ex6) {
                }
                break;
            case 6:
                try {
                    contentUris.add(PedometerUris.CONTENT_URI_LEVEL_6);
                } catch (LinkageError ex7) {
                }
                break;
        }
        // Levels 2, 4, 5 and 6 have no case here and keep only their level URI; tryDeprecated of 2
        // or more skips this block.
        if (tryDeprecated <= 1) {
            switch (attachLevel) {
                case 0:
                    try {
                        contentUris.add(PedometerProvider.CONTENT_URI_ACHIEVEMENT_RATE);
                        // The break in both try and catch ends the switch either way, so no case
                        // falls through.
                        break;
                    } catch (LinkageError ex8) {
                        break;
                    }
                case 1:
                    try {
                        contentUris.add(PedometerProvider.CONTENT_URI_HISTORY_PEDOMETER_INFO);
                        break;
                    } catch (LinkageError ex9) {
                        break;
                    }
                case 3:
                    try {
                        contentUris.add(PedometerProvider.CONTENT_URI_PEDOMETER_INFO);
                        break;
                    } catch (LinkageError ex10) {
                        break;
                    }
            }
        }
        return contentUris;
    }
}
