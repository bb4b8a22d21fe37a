/*
 * Forwards grip-sensor status changes to a single GripSensorListener through one of two back ends
 * chosen in the constructor. The service path uses the system service from SystemServiceManager
 * when its library is available; otherwise a local GripSensorManagerWrapper is used. Each back end
 * gets its own wrapper object whose callback passes the status to the current listener field. For
 * that reason, register stores the listener before hooking the wrapper in, and unregister clears
 * it afterwards. Listed errors such as RemoteException and NoClassDefFoundError are caught rather
 * than thrown. In register and unregister they drop both back-end references.
 */
package app.grip2;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;

import app.grip.GripSensorManager;

import jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService;
import jp.co.welrirel.android.emopar.library.GripSensorListenerWrapper;
import jp.co.welrirel.android.emopar.library.GripSensorManagerWrapper;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public class GripSensorController {

    /**
     * Read by both wrapper callbacks; it is null before register and after unregister, and status
     * changes are dropped while it is null.
     */
    private GripSensorListener listener;
    /**
     * Set only on the local path, paired with managerWrapper.
     */
    private GripSensorListenerWrapper listenerWrapper = null;
    private GripSensorManagerWrapper managerWrapper = null;
    /**
     * Looked up again on every register and unregister call, so the value from the constructor is
     * only a first lookup.
     */
    private IEmopaSystemService emopaService = null;
    /**
     * Callback stub handed to the system service; set only on the service path.
     */
    private jp.co.welrirel.android.emopa.systemservice.GripSensorListenerWrapper emopaListenerWrapper = null;

    public GripSensorController(Context context) {
        try {
            if (SystemServiceManager.isLibraryAvailable()) {
                emopaService = SystemServiceManager.getService();
                managerWrapper = null;
                emopaService.newGripSensorManagerWrapper();
                emopaListenerWrapper = new jp.co.welrirel.android.emopa.systemservice.GripSensorListenerWrapper.GripSensorListenerStub() {

                    @Override
                    public void onGripSensorChanged(int status) {
                        if (listener != null) {
                            listener.onGripSensorChanged(status);
                        }
                    }
                };
            } else {
                managerWrapper = new GripSensorManagerWrapper(context);
                emopaService = null;
                listenerWrapper = new GripSensorListenerWrapper() {

                    public void onGripSensorChanged(int status) {
                        if (listener != null) {
                            listener.onGripSensorChanged(status);
                        }
                    }
                };
            }
        } catch (NoClassDefFoundError e) {
        } catch (RemoteException e) {
            // Only RemoteException is printed; a NoClassDefFoundError above is dropped silently
            // and leaves the wrapper fields null.
            e.printStackTrace();
        }
    }

    /**
     * Support is judged from GripSensorManager's status: any value other than -4 means supported,
     * while -4 or any of the five caught exceptions gives false.
     */
    public static boolean isSupported(Context context) {
        try {
            int status = GripSensorManager.getInstance(context).getGripStatus();
            if (status != -4) {
                return true;
            }
        } catch (RemoteException e) {
        } catch (NullPointerException e) {
        } catch (Resources.NotFoundException e) {
        } catch (NoClassDefFoundError e) {
        } catch (SecurityException e) {
        }
        return false;
    }

    /**
     * The listener is stored first so that a callback arriving right after registration already
     * finds it. The service is looked up again and takes precedence, and the local wrapper is used
     * only when no service is returned.
     */
    public void register(GripSensorListener listener) {
        this.listener = listener;
        try {
            emopaService = SystemServiceManager.getService();
            if (emopaService != null) {
                emopaService.registerGripSensorOnGripSensorManagerWrapper(emopaListenerWrapper);
            } else if (managerWrapper != null) {
                managerWrapper.registerGripSensor(listenerWrapper);
            }
        } catch (RemoteException e) {
            // After any caught failure both references are null, so the local path stays off for
            // this controller; the service path is retried because each call looks it up again.
            emopaService = null;
            managerWrapper = null;
        } catch (NullPointerException e) {
            emopaService = null;
            managerWrapper = null;
        } catch (NoClassDefFoundError e) {
            emopaService = null;
            managerWrapper = null;
        } catch (SecurityException e) {
            emopaService = null;
            managerWrapper = null;
        }
    }

    /**
     * The argument is not read: whichever wrapper this controller holds is removed, and the
     * listener field is cleared even when removal fails.
     */
    public void unregister(GripSensorListener listener) {
        try {
            emopaService = SystemServiceManager.getService();
            if (emopaService != null) {
                emopaService.unregisterGripSensorOnGripSensorManagerWrapper(emopaListenerWrapper);
            } else if (managerWrapper != null) {
                managerWrapper.unregisterGripSensor(listenerWrapper);
            }
        } catch (RemoteException e) {
            emopaService = null;
            managerWrapper = null;
        } catch (Resources.NotFoundException e) {
            emopaService = null;
            managerWrapper = null;
        } catch (NoClassDefFoundError e) {
            emopaService = null;
            managerWrapper = null;
        } catch (SecurityException e) {
            emopaService = null;
            managerWrapper = null;
        }
        this.listener = null;
    }
}
