/*
 * Answers questions about double-tap wake and ambient display, and switches double-tap detection,
 * using the sensor list, AmbientDisplayConfiguration or the system service depending on the
 * EditionUtility version. From version 8 the service switch is skipped and the ambient display
 * settings are read instead; below 8, ambient display is reported as off.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.AmbientDisplayConfiguration;
import android.os.RemoteException;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;

public abstract class TouchPanelWrapper {
    private static final String TAG = "TouchPanelWrapper";
    private static final List SUPPORTED_PLATFORMS = Arrays.asList("msm8992", "msm8996");

    public static Sensor findDoubleTapSensor(SensorManager sensorManager) {
        // -1 is Sensor.TYPE_ALL, so every sensor is searched; the first whose string type matches
        // either name is returned, and null otherwise.
        for (Sensor sensor : sensorManager.getSensorList(-1)) {
            if ("com.google.sensor.double_touch".equals(sensor.getStringType()) || "jp.co.welrirel.sensor.double_touch".equals(sensor.getStringType())) {
                return sensor;
            }
        }
        return null;
    }

    public static boolean isAmbientDisplayEnabled(Context context) {
        // Below version 8 this returns false without touching AmbientDisplayConfiguration.
        if (EditionUtility.getVersion() < 8) {
            return false;
        }
        AmbientDisplayConfiguration ambientDisplayConfiguration = new AmbientDisplayConfiguration(context);
        int userId = 0;
        // myUserId is called by reflection; if that fails, the settings of user 0 are read.
        try {
            userId = ((Integer) UserHandle.class.getMethod("myUserId", new Class[0]).invoke(null, new Object[0])).intValue();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        boolean isAlwaysOnEnabled = ambientDisplayConfiguration.alwaysOnEnabled(userId);
        boolean isPulseOnDoubleTapEnabled = ambientDisplayConfiguration.doubleTapGestureEnabled(userId);
        boolean isPulseOnNotificationEnabled = ambientDisplayConfiguration.pulseOnNotificationEnabled(userId);
        DebugLog.logDebug(TAG, "isAlwaysOnEnabled:" + isAlwaysOnEnabled + " isPulseOnDoubleTapEnabled:" + isPulseOnDoubleTapEnabled + " isPulseOnNotificationEnabled:" + isPulseOnNotificationEnabled);
        // True if any one of the three ambient modes is on.
        return isAlwaysOnEnabled || isPulseOnDoubleTapEnabled || isPulseOnNotificationEnabled;
    }

    public static boolean hasDoubleTapSensor(Context context) {
        EditionUtility.getVersion();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // False when there is no SensorManager or no matching sensor.
        return sensorManager != null && findDoubleTapSensor(sensorManager) != null;
    }

    public static void applyDoubleTapDetection(Context context, boolean enable) {
        // Only versions below 8 switch detection through the service; a failure to reach it is
        // printed and otherwise ignored.
        if (EditionUtility.getVersion() >= 8) {
            return;
        }
        if (SystemServiceManager.checkLibraryAvailable(context)) {
            try {
                IEmopaSystemService service = SystemServiceManager.getService();
                if (service != null) {
                    service.setTouchPanelDoubleTapDetectionEnable(enable);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as applyDoubleTapDetection with a null Context.
     */
    public static void setDoubleTapDetection(boolean enable) {
        applyDoubleTapDetection(null, enable);
    }
}
