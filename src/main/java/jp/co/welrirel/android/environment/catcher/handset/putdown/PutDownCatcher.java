/*
 * Bridges put-down detection into the catcher framework as a "PutDown" event. When
 * BuildCheck.isDisabled(), start unregisters the "Robot" catcher and activates a watcher through a
 * watcher_control event. Otherwise it builds a VellaNix detector if available, or the Android
 * sensor detector, and starts it. Stop follows the same branch in reverse. Detector callbacks and
 * matching named bundles both end in dispatchEvent under the getTag tag.
 */
package jp.co.welrirel.android.environment.catcher.handset.putdown;

import app.device2.BuildCheck;
import app.device2.Logger2;
import app.environment.listener.NamedBundleListener;
import app.util.EmopaLogFile;
import app.util.EventLogger;
import watchers.BackupRestorer;

import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class PutDownCatcher extends AbstractCatcher implements PutDownListener, NamedBundleListener {

    public static String getTag() {
        return "PutDown";
    }

    /**
     * Stays null on the BuildCheck.isDisabled() path, because only the else branch of onCatcherStart
     * assigns it.
     */
    private PutDownDetector detector;

    @Override
    public String getString(String key) {
        // Only a VellaNix detector supplies the oscillation dump; other keys and other detector
        // types fall back to the superclass.
        if ("KeyOscillationDump".equals(key)
                && detector instanceof VellaNixPutDownDetector) {
            return ((VellaNixPutDownDetector) detector).getOscillationInfo();
        }
        return super.getString(key);
    }

    @Override
    public int onCatcherStart() {
        Logger2.debug("PutDownCatcher", "onStart()");
        if (BuildCheck.isDisabled()) {
            getSensor().unregisterCatcher("Robot", this, new Handler());

            Bundle b = new Bundle();
            b.putString("watcher_name", BackupRestorer.WATCHER_3);
            b.putBoolean("watcher_active", true);
            getSensor().dispatchEvent("Robot", "watcher_control", b);
        } else {
            // VellaNix takes precedence, and the Android sensor detector is the fallback.
            if (VellaNixPutDownDetector.isVellaNixAvailable(getContext())) {
                detector = new VellaNixPutDownDetector(getContext(), this);
            } else {
                detector = new AndroidSensorPutDownDetector(getContext(), this);
            }

            detector.start();
        }
        return 0;
    }

    @Override
    public int onCatcherStop() {
        Logger2.debug("PutDownCatcher", "onStop()");
        if (BuildCheck.isDisabled()) {
            getSensor().stopCatcher("Robot", this);

            Bundle b = new Bundle();
            b.putString("watcher_name", BackupRestorer.WATCHER_3);
            b.putBoolean("watcher_active", false);
            getSensor().dispatchEvent("Robot", "watcher_control", b);
        } else {
            // This relies on onCatcherStart having taken the same branch, since only that branch
            // sets detector.
            detector.stop();
        }
        return 0;
    }

    @Override
    public String toString() {
        return detector == null ? getTag() : getTag() + "\n" + detector.getName();
    }

    @Override
    public int onCommand(String command, Bundle args) {
        // Commands without the oscillation-mode key return 4 instead of 0. With the key but no
        // detector, the command returns 0 and does nothing.
        if (args.containsKey("HandsetParamOscillationMode")) {
            if (detector != null) {
                detector.setClientActive(args.getBoolean("HandsetParamOscillationMode"), args.getString("HandsetParamOscillationClient"));
            }
        } else {
            return 4;
        }
        return 0;
    }

    @Override
    public void onPutDown() {
        EventLogger.logPutDown();
        EmopaLogFile.logMarker();
        Logger2.debug("PutDownCatcher", "PutDown");
        Bundle data = new Bundle();
        // The value is 1 only when the detector reports oscillation; AndroidSensorPutDownDetector
        // always reports false, so it yields 0.
        data.putInt("KeyPutDownMode", detector.isOscillating() ? 1 : 0);
        dispatchEvent(getTag(), data);
    }

    @Override
    public void onNamedBundle(String sourceName, Bundle event) {
        if (event == null) {
            return;
        }
        String action = event.getString("event_action");
        Logger2.debug("PutDownCatcher", "onChange() type:[" + sourceName + "] action:[" + action + "]");
        // Only bundles whose event_action is action_putdown are forwarded, unchanged, as a PutDown
        // event; null bundles and other actions are dropped.
        if ("action_putdown".equals(action)) {
            dispatchEvent(getTag(), event);
        }
    }
}
