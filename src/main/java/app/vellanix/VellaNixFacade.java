/*
 * Builds one manager at construction from the cached device type and forwards every instance call
 * to it. readSensorData forwards to registerListener, and readSensorValue forwards to
 * unregisterListener. Two static helpers need no instance: one reports whether any device type was
 * detected, and the other sends an explicit, permission-guarded broadcast to a pedometer receiver
 * whose names depend on the Android version.
 */
package app.vellanix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;

/**
 * Delegates requests from mobile app to the appropriate strategy according to the ability of actual device.
 */
public class VellaNixFacade {

    /**
     * Each of the four constants holds the older names when SDK_INT is at most R (API 30) and the
     * newer app's names otherwise. They are fixed when the class loads.
     */
    private final static String pedometerOnAction = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? "jp.co.welrirel.android.settings.pedometersetting.ACTION_PEDOMETER_ON" : "jp.co.welrirel.android.pedometersettingapp.ACTION_PEDOMETER_ON";
    private final static String permissionSendBroadcast = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? "jp.co.welrirel.android.settings.pedometersetting.permission.SEND_BROADCAST" : "jp.co.welrirel.android.pedometersettingapp.permission.SEND_BROADCAST";
    private final static String pedometerPackage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? "com.android.settings" : "jp.co.welrirel.android.pedometersettingapp";
    private final static String pedometerReceiverClass = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? "jp.co.welrirel.android.settings.pedometersetting.PedometerOnReceiver" : "jp.co.welrirel.android.pedometersettingapp.PedometerOnReceiver";

    private final VellaNixManagerBase impl;

    public VellaNixFacade(Context context) {
        // The detector caches its first answer, so every facade in the process gets the same
        // manager type.
        VellaNixTypeDetector.VellaNixType type = VellaNixTypeDetector.getVellaNixType(context);
        if (type == VellaNixTypeDetector.VellaNixType.SystemService) {
            impl = new SystemServiceHub(context);
        } else if (type == VellaNixTypeDetector.VellaNixType.Internal) {
            impl = new VellaNixManagerBase(context);
        } else if (type == VellaNixTypeDetector.VellaNixType.External) {
            impl = new ExternalVellaNixManager(context);
        } else {
            // Reached only for None, the one remaining value, so calls go to the unsupported
            // manager instead of failing here.
            impl = new UnsupportedVellaNixManager(context);
        }
    }

    public static boolean isVellaNixAvailable(Context context) {
        try {
            VellaNixTypeDetector.VellaNixType vellaNixType = VellaNixTypeDetector.getVellaNixType(context);
            return vellaNixType != VellaNixTypeDetector.VellaNixType.None;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    public static void sendPedometerOnBroadcast(Context context) {
        Intent intent = new Intent(pedometerOnAction);
        intent.setClassName(pedometerPackage, pedometerReceiverClass);
        // The explicit component targets one receiver, and the permission argument means that
        // receiver gets the intent only if it holds that permission.
        context.sendBroadcast(intent, permissionSendBroadcast);
    }

    public VellaNixReading getVellaNixInfo(int sensorType) {
        return impl.getVellaNixInfo(sensorType);
    }

    public VellaNixParameterHolder getVellaNixParam(int sensorType) throws RemoteException {
        return impl.getVellaNixParam(sensorType);
    }

    public int readSensorData(VellaNixCallback callback, int sensorType, long sampleRate, long batchLimit) {
        return impl.registerListener(callback, sensorType, sampleRate, batchLimit);
    }

    public void setParam(VellaNixParameterHolder param) {
        impl.setVellaNixParam(param);
    }

    public void applyParam(VellaNixParamEx paramEx) throws RemoteException {
        impl.setVellaNixParamEx(paramEx);
    }

    public int readSensorValue(VellaNixCallback callback, int sensorType) {
        // Unregisters the callback for sensorType and returns the manager's result code.
        return impl.unregisterListener(callback, sensorType);
    }
}
