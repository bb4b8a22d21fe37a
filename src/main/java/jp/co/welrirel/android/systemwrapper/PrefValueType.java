/*
 * Voice-trigger helpers that reach the SoundTrigger keyphrase constructor and the ModuleProperties
 * accessors through reflection, returning null or -1 instead of throwing when a member cannot be
 * used. isVoiceTriggerAvailable combines a device check, the record-audio permission and a
 * one-time scan of the sound-trigger modules for a fixed UUID. The scan result is cached in
 * availability.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.hardware.soundtrigger.SoundTrigger;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public abstract class PrefValueType {
    /**
     * The UUID that detectSoundTriggerModule looks for among the listed modules.
     */
    private static final UUID SUPPORTED_MODULE_UUID = new UUID(7542171757761794531L, -7642890031252257509L);

    private enum Availability {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Calls the (int, int, Locale, String, int[]) constructor, building the Locale from the string
     * as its language. Any caught reflection failure is printed and yields null.
     */
    public static SoundTrigger.Keyphrase createKeyphrase(int id, int recognitionModes, String locale, String text, int[] users) {
        try {
            return SoundTrigger.Keyphrase.class.getConstructor(new Class[]{Integer.TYPE, Integer.TYPE, Locale.class, String.class, int[].class}).newInstance(new Object[]{id, recognitionModes, new Locale(locale), text, users});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return null;
        } catch (InstantiationException e3) {
            e3.printStackTrace();
            return null;
        } catch (InvocationTargetException e4) {
            e4.printStackTrace();
            return null;
        }
    }

    /**
     * -1 stands for both a null module and a failed reflective getId call.
     */
    public static int getModuleId(SoundTrigger.ModuleProperties module) {
        if (module == null) {
            return -1;
        }
        try {
            return ((Integer) SoundTrigger.ModuleProperties.class.getMethod("getId", new Class[0]).invoke(module, new Object[0])).intValue();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return -1;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            return -1;
        }
    }

    /**
     * A null result here never equals the target UUID, so a module whose UUID cannot be read is
     * treated as unsupported.
     */
    public static UUID getModuleUuid(SoundTrigger.ModuleProperties module) {
        if (module == null) {
            return null;
        }
        try {
            return (UUID) SoundTrigger.ModuleProperties.class.getMethod("getUuid", new Class[0]).invoke(module, new Object[0]);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return null;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            return null;
        }
    }

    /**
     * Unsupported when the edition version is 9, is 12 on one specific board, or is 18 or higher.
     */
    private static boolean isUnsupportedDevice() {
        int version = EditionUtility.getVersion();
        if (version == 9) {
            return true;
        }
        if (version == 12 && Build.BOARD.equals("Jerid")) {
            return true;
        }
        return version >= 18;
    }

    /**
     * Starts UNKNOWN and is set once by the first full check; the scan is not repeated afterwards.
     */
    private static Availability availability = Availability.UNKNOWN;

    public static boolean isVoiceTriggerAvailable(Context context) {
        if (isUnsupportedDevice()) {
            return false;
        }
        // Without the record permission the modules cannot be checked
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != 0) {
            // This early true is not cached, so once the permission is granted the next call
            // performs the real scan.
            return true;
        }
        if (availability == Availability.UNKNOWN) {
            if (detectSoundTriggerModule()) {
                availability = Availability.AVAILABLE;
            } else {
                availability = Availability.UNAVAILABLE;
            }
        }
        if (availability == Availability.AVAILABLE) {
            return true;
        }
        return false;
    }

    private static boolean detectSoundTriggerModule() {
        ArrayList modules = new ArrayList();
        // listModules fills the list passed in; an empty list leads to false.
        SoundTrigger.listModules(modules);
        Iterator it = modules.iterator();
        while (it.hasNext()) {
            if (SUPPORTED_MODULE_UUID.equals(getModuleUuid((SoundTrigger.ModuleProperties) it.next()))) {
                return true;
            }
        }
        return false;
    }
}
