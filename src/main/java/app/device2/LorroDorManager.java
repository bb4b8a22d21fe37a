/*
 * Process-wide facade for environment values, events and listeners that forwards each call to one
 * CatcherRegistry backend chosen at creation. Production mode is checked first and uses the
 * in-process DirectEnvDetector. Test mode uses EnvironmentServiceClient, and any other build type
 * fails with InternalError. The backend stays fixed for the life of the singleton.
 */
package app.device2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

import app.config.ConfigurationDispatcher;
import app.environment.listener.EnvListener;
import app.environment.listener.NamedBundleListener;
import lorrodor.EnvLog;

public final class LorroDorManager {

    private static LorroDorManager instance;
    private final CatcherRegistry backend;

    private LorroDorManager(Context ctx) {
        if (ProductFlags.isProductionMode()) {
            this.backend = new DirectEnvDetector(ctx);
        } else if (ProductFlags.isTestMode()) {
            this.backend = new EnvironmentServiceClient(ctx);
        } else {
            throw new InternalError("Unexpected build type");
        }
    }

    /**
     * Lazily creates the single instance under the class lock. Only the Context passed on the
     * first call is used; later ones are ignored.
     */
    public static synchronized LorroDorManager getInstance(Context ctx) {
        EnvLog.debug("LorroDorManager", "getService");

        if (instance == null) {
            instance = new LorroDorManager(ctx);
        }

        return instance;
    }

    public boolean getBoolean(String type, boolean def) {
        return this.backend.getBoolean(type, def);
    }

    public int getInt(String type, int def) {
        return this.backend.getInt(type, def);
    }

    public long getLong(String type, long def) {
        return this.backend.getLong(type, def);
    }

    public String[] getStringArray(String type) {
        return this.backend.getStringArray(type);
    }

    public String getString(String type) {
        return this.backend.getString(type);
    }

    /**
     * Both the kind and plain variants register for all types through registerAll; the
     * NamedBundleListener parameter only narrows what callers may pass.
     */
    public int registerKindListener(NamedBundleListener listener, Handler handler) {
        return this.backend.registerAll(listener, handler);
    }

    public int registerListener(EnvListener listener, Handler handler) {
        return this.backend.registerAll(listener, handler);
    }

    /**
     * Single-type registration maps to registerCatcher and a list to registerCatchers; each
     * returns the backend's result unchanged.
     */
    public int registerTypeListener(String type, EnvListener listener, Handler handler) {
        return this.backend.registerCatcher(type, listener, handler);
    }

    public int registerListenerTypes(List types, NamedBundleListener listener, Handler handler) {
        EnvLog.debug("LorroDorManager", "registerListener " + types.toString());
        return this.backend.registerCatchers(types, listener, handler);
    }

    /**
     * Hands the dispatcher to the backend through setListener; nothing is queued here.
     */
    public void addReserved(ConfigurationDispatcher listener) {
        this.backend.setListener(listener);
    }

    public void sendEvent(String type, String obj, Bundle payload) {
        this.backend.dispatchEvent(type, obj, payload);
    }

    /**
     * Unregistration mirrors registration: the whole-listener forms call unregisterAll, and the
     * type forms call unregisterCatcher or unregisterCatchers.
     */
    public void unregisterKindListener(NamedBundleListener listener) {
        this.backend.unregisterAll(listener);
    }

    public void unregisterListener(EnvListener listener) {
        this.backend.unregisterAll(listener);
    }

    public void unregisterTypeListener(String type, EnvListener listener) {
        this.backend.unregisterCatcher(type, listener);
    }

    public void unregisterListenerTypes(List types, NamedBundleListener listener) {
        EnvLog.debug("LorroDorManager", "unregisterListener:" + types.toString());
        this.backend.unregisterCatchers(types, listener);
    }

}
