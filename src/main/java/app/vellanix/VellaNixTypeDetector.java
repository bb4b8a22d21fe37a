/*
 * Decides once per process how the device provides sensor features and caches the answer in static
 * fields. If the system-service library is available, only the service is asked; otherwise the
 * library wrapper is asked for Internal support. The external app service is probed only when
 * neither step yields a type. Any exception or missing class in either step is logged and treated
 * as no support, so the result is never null.
 */
package app.vellanix;

import android.content.Context;

import jp.co.welrirel.android.emopar.library.VellaNixManagerWrapper;
import jp.co.welrirel.android.vellanix.VellaNixManagerApp;
import jp.co.welrirel.android.systemwrapper.DebugLog;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class VellaNixTypeDetector {

    private static VellaNixTypeDetector instance;
    /**
     * Written once by the constructor; contexts passed to later getVellaNixType calls are ignored.
     */
    private static VellaNixType type;

    private VellaNixTypeDetector(Context context) {
        type = detectType(context);
        DebugLog.logDebug("VellaNixType", "VellaNixType:" + type);
    }

    private VellaNixType detectType(Context context) {
        VellaNixType internalType = VellaNixType.None;

        try {
            if (SystemServiceManager.checkLibraryAvailable(context)) {
                // A null service here raises a NullPointerException, which the Exception catch
                // below turns into no support.
                if (SystemServiceManager.getService().isVellaNixSupportedOnVellaNixManagerWrapper()) {
                    internalType = VellaNixType.SystemService;
                } else {
                    DebugLog.logDebug("VellaNixType", "not SystemService");
                }
            } else {
                DebugLog.logDebug("VellaNixType", "SystemServiceManager is not enabled");

                // Internal is checked only when the library is unavailable; an available library
                // without support does not fall back to it.
                if (VellaNixManagerWrapper.isVellaNixSupported(context)) {
                    internalType = VellaNixType.Internal;
                } else {
                    DebugLog.logDebug("VellaNixType", "not Internal");
                }
            }
        } catch (NoClassDefFoundError e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        } catch (SecurityException e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        }

        VellaNixType externalType = VellaNixType.None;
        try {
            // External is probed only when the first step found nothing or threw.
            if (internalType == VellaNixType.None) {
                if (VellaNixManagerApp.getService(context) != null) {
                    externalType = VellaNixType.External;
                } else {
                    DebugLog.logDebug("VellaNixType", "not External");
                }
            }
        } catch (NoClassDefFoundError e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        } catch (SecurityException e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        } catch (Exception e) {
            DebugLog.logDebug("VellaNixType", e.getMessage());
        }

        // SystemService or Internal take precedence over External.
        if (internalType != VellaNixType.None) {
            return internalType;
        }

        if (externalType != VellaNixType.None) {
            return externalType;
        }

        return VellaNixType.None;
    }

    /**
     * Synchronized so that concurrent first calls build the detector, and run detection, only
     * once.
     */
    public static synchronized VellaNixType getVellaNixType(Context context) {
        if (instance == null) {
            instance = new VellaNixTypeDetector(context);
        }
        return type;
    }

    public enum VellaNixType {
        Internal, None, External, SystemService;
    }
}
