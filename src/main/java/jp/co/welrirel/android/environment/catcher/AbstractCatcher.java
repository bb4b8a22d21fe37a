/*
 * Base for event sources that pass events to one handler, with context, sensor, listener and a
 * settings bundle injected through package-private setters before start. start and stop flip the
 * started flag around the subclass hooks, and dispatchEvent delivers only while started. Servo
 * events of types 3 and 4 switch a process-wide SharedFlag instead of being delivered. While that
 * flag is set, listed events other than servo type 1 are held back.
 */
package jp.co.welrirel.android.environment.catcher;

import app.config.ConfigurationDispatcher;

import app.device2.CatcherManager;

import devicestate.SharedFlag;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCatcher {

    /**
     * Names subject to suppression while the shared flag is enabled; names outside this list
     * always pass through dispatchEvent once started.
     */
    private static final List eventNames = new ArrayList();

    private CatcherManager sensor;

    private EventHandler listener;

    private Context context;

    private boolean started = false;

    private Bundle bundle;

    public interface EventHandler {
        void onEvent(String event, Bundle bundle);
    }

    static {
        eventNames.add("Shake");
        eventNames.add("Aperiodic");
        eventNames.add("PickUp");
        eventNames.add("Tumble");
        eventNames.add("UpsideDown");
        eventNames.add("Stop");
        eventNames.add("PutDown");
        eventNames.add("Servo");
    }

    public int getCatcherType() {
        return 7;
    }

    public int onCommand(String command, Bundle bundle) {
        return 3;
    }

    /**
     * The bundle getters and putters read and write the bundle given to setBundle, so that must be
     * called before any of them.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return bundle.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return bundle.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return bundle.getLong(key, defaultValue);
    }

    public String[] getStringArray(String key) {
        return bundle.getStringArray(key);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Yields null until setSensor has supplied a manager, so callers must handle a missing sensor.
     */
    protected ConfigurationDispatcher getSensorInfo() {
        return sensor != null ? sensor.getListener() : null;
    }

    protected Context getContext() {
        return context;
    }

    protected CatcherManager getSensor() {
        return sensor;
    }

    protected Bundle getBundle() {
        return bundle;
    }

    boolean isStarted() {
        return started;
    }

    int start() {

        // Set before onCatcherStart so events dispatched from a subclass's onCatcherStart are not dropped.
        started = true;

        return onCatcherStart();
    }

    int stop() {

        // Cleared before onCatcherStop so events raised during teardown are ignored.
        started = false;

        return onCatcherStop();
    }

    protected int onCatcherStart() {
        return 0;
    }

    protected int onCatcherStop() {
        return 0;
    }

    protected void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    protected void putLong(String key, long value) {
        bundle.putLong(key, value);
    }

    protected void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Example: with the flag set, a Servo event of type 1 skips the toggle branch and fails the
     * first test because Servo is listed, so the last check delivers it. Type 2 is dropped, and
     * Shake is delivered only while the flag is clear. The listener must be set before any event
     * reaches here.
     */
    protected void dispatchEvent(String event, Bundle bundle) {

        if (!isStarted()) {
            return;
        }

        SharedFlag info = SharedFlag.getInstance();

        if (event.equals("Servo")) {

            // Types 3 and 4 are consumed here: they switch the shared flag and never reach the
            // listener.
            int value = bundle.getInt("ServoEventType");

            if (value == 3) {
                info.setEnabled(true);
                return;
            }

            if (value == 4) {
                info.setEnabled(false);
                return;
            }
        }

        // While the shared flag is set, listed events are dropped except servo events of type 1.
        if (!info.isEnabled() || !eventNames.contains(event)) {
            listener.onEvent(event, bundle);
            return;
        }

        if ("Servo".equals(event) && bundle.getInt("ServoEventType") == 1) {
            listener.onEvent(event, bundle);
        }
    }

    void attachContext(Context context) {
        this.context = context;
    }

    void setSensor(CatcherManager sensor) {
        this.sensor = sensor;
    }

    void setListener(EventHandler listener) {
        this.listener = listener;
    }
}
