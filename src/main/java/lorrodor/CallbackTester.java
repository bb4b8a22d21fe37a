/*
 * Lets a tester inject fake callbacks through broadcasts. Once register is called, a non-exported
 * receiver handles two actions. The callback-test action reads a TypeName extra, rebuilds the flat
 * test extras into the structured bundle real callbacks carry, and hands that bundle to the
 * listener registry's dispatchEvent. The dump action asks the registry to dump its state. The
 * constructor only prepares the filter, so register must run before anything is received, and
 * unregister undoes it.
 */
package lorrodor;

import app.device2.ListenerRegistry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;

import jp.co.welrirel.android.environment.db.data.VehicleAction;
import jp.co.welrirel.android.environment.db.data.VehicleData;

public class CallbackTester {
    /**
     * EnvLog prefixes this short tag on every line logged from this class.
     */
    private static final String TAG = "a";
    private final ListenerRegistry listener;
    private final Context context;
    private final IntentFilter filter;
    /**
     * Created once per instance, so register and unregister always act on the same receiver
     * object.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.co.welrirel.android.environment.CALLBACK_TEST".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // A missing extras bundle and a missing TypeName are both logged and dropped
                // without dispatching.
                if (bundle == null) {
                    EnvLog.debug(TAG, "TypeName is not set.");
                } else {
                    String name = bundle.getString("TypeName");
                    if (name == null) {
                        EnvLog.debug(TAG, "TypeName is not set.");
                    } else {
                        EnvLog.debug(TAG, "TypeName:" + name + ", bundle:" + bundle);
                        Bundle fixed = regenerateBundle(name, bundle);
                        try {
                            // Dispatches a shallow copy of the rebuilt bundle. Only
                            // RemoteException is caught, so parse failures in regenerateBundle
                            // propagate out of onReceive.
                            listener.dispatchEvent(name, new Bundle(fixed));
                        } catch (RemoteException e) {
                            EnvLog.error(TAG, "RemoteException");
                            e.printStackTrace();
                        }
                    }
                }
            } else if ("jp.co.welrirel.android.environment.DUMP".equals(intent.getAction())) {
                // Other actions cannot arrive because the filter lists only these two.
                listener.dumpState();
            }
        }
    };

    /**
     * Nothing is received until register is called.
     */
    public CallbackTester(Context context, ListenerRegistry listener) {
        this.listener = listener;
        this.filter = new IntentFilter();
        this.filter.addAction("jp.co.welrirel.android.environment.CALLBACK_TEST");
        this.filter.addAction("jp.co.welrirel.android.environment.DUMP");
        EnvLog.debug(TAG, "CallbackTester is enabled: jp.co.welrirel.android.environment.CALLBACK_TEST");
        this.context = context;
    }

    // Converts the flat test extras into the bundle layout real callbacks carry;
    // extras of other types are passed through unchanged.
    private Bundle regenerateBundle(String name, Bundle source) {
        Bundle result = source;
        Bundle fixed = new Bundle();
        // Logged at error level, which EnvLog writes even when debug output is off.
        EnvLog.error(TAG, "regenerateBundle type:" + name);
        if (name.equals("Location") || name.equals("LocationAlways")) {
            // Latitude and Longitude must be string extras: a missing one throws
            // NullPointerException and a non-numeric one throws NumberFormatException. Accuracy
            // must be a float extra and reads as 0 when absent.
            double latitude = Double.valueOf(source.getString("Latitude"));
            double longitude = Double.valueOf(source.getString("Longitude"));
            float accuracy = source.getFloat("Accuracy");
            String provider = source.getString("Provider");
            EnvLog.error(TAG,"Latitude:" + latitude + ", Longitude:" + longitude + ", Accuracy:" + accuracy
                    + ", Provider:" + provider);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            fixed.putParcelable("Location", location);
        } else if (name.equals("Vehicle")) {
            // getInt returns 0 for a missing extra, which both switches below map to ERROR.
            int bundleType = source.getInt("BundleType");
            int intAction = source.getInt("ResultVehicleAction");
            VehicleAction action;
            // Code 5 and any unlisted code, including 0, both give ERROR; for example, 2 gives
            // RIDE_CAR.
            switch (intAction) {
                case 1:
                    action = VehicleAction.RIDE_TRAIN;
                    break;
                case 2:
                    action = VehicleAction.RIDE_CAR;
                    break;
                case 3:
                    action = VehicleAction.GETOFF_TRAIN;
                    break;
                case 4:
                    action = VehicleAction.GETOFF_CAR;
                    break;
                case 5:
                    action = VehicleAction.ERROR;
                    break;
                case 6:
                    action = VehicleAction.RIDE;
                    break;
                default:
                    action = VehicleAction.ERROR;
                    break;
            }
            int intVehicle = source.getInt("VehicleType");
            VehicleData.VehicleType type;
            // Same scheme for vehicle types: 6 and any unlisted code give ERROR.
            switch (intVehicle) {
                case 1:
                    type = VehicleData.VehicleType.WALK;
                    break;
                case 2:
                    type = VehicleData.VehicleType.CAR;
                    break;
                case 3:
                    type = VehicleData.VehicleType.TRAIN;
                    break;
                case 4:
                    type = VehicleData.VehicleType.STOP;
                    break;
                case 5:
                    type = VehicleData.VehicleType.RIDE;
                    break;
                case 6:
                    type = VehicleData.VehicleType.ERROR;
                    break;
                default:
                    type = VehicleData.VehicleType.ERROR;
                    break;
            }
            // The VT-prefixed extras build the vehicle data and are parsed like Latitude above;
            // the plain location extras then build a separate Location.
            double vtLatitude = Double.valueOf(source.getString("VTLatitude"));
            double vtLongitude = Double.valueOf(source.getString("VTLongitude"));
            long vtTimestamp = source.getLong("VTTimestamp");
            int vtAccuracy = source.getInt("VTAccuracy");
            String landmarkId = source.getString("LandmarkID");
            VehicleData data = new VehicleData(type, vtAccuracy, vtLatitude, vtLongitude, vtTimestamp, landmarkId);

            double latitude = Double.valueOf(source.getString("Latitude"));
            double longitude = Double.valueOf(source.getString("Longitude"));
            float accuracy = source.getFloat("Accuracy");
            String provider = source.getString("Provider");
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);

            EnvLog.error(TAG,"BundleType:" + bundleType
                    + ", ResultVehicleAction:" + intAction
                    + ", VehicleType:" + intVehicle
                    + ", VTLatitude:" + vtLatitude
                    + ", VTLongitude:" + vtLongitude
                    + ", VTAccuracy:" + vtAccuracy
                    + ", LandmarkID:" + landmarkId
                    + ", Latitude:" + latitude
                    + ", Longitude:" + longitude
                    + ", Accuracy:" + accuracy
                    + ", Provider:" + provider);
            // Only these four entries go out; none of the flat source extras are copied over.
            fixed.putInt("BundleType", bundleType);
            fixed.putSerializable("ResultVehicleAction", action);
            fixed.putParcelable("ResultVehicleData", data);
            fixed.putParcelable("ResultLocation", location);
        } else {
            // Any other TypeName dispatches its extras unchanged.
            return result;
        }
        return fixed;
    }

    public void register() {
        try {
            // Unregistering first keeps repeated register calls from registering the receiver
            // twice; the IllegalArgumentException Context throws when it is not yet registered is
            // ignored.
            this.context.unregisterReceiver(this.receiver);
        } catch (RuntimeException unused) {
        }
        // Registered as not exported, so broadcasts from other apps do not reach it.
        this.context.registerReceiver(this.receiver, this.filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister() {
        // Unlike register, this is unguarded, so calling it while not registered lets Context's
        // IllegalArgumentException escape.
        this.context.unregisterReceiver(this.receiver);
    }
}
