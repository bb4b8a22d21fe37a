/*
 * Serves the CatcherRegistry calls in process by forwarding each one to a single CatcherManager
 * created from the context at construction, and keeps no other state. The list-taking methods
 * first copy the names into an ArrayList of strings by calling toString on each element, so a null
 * element fails with NullPointerException before the manager is reached. The methods that return
 * an int return 0 whatever the manager does.
 */
package app.device2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigurationDispatcher;
import app.environment.listener.EnvListener;

/*package*/ class DirectEnvDetector implements
    CatcherRegistry {

    private CatcherManager mgr;

    /**
     * The manager is built eagerly here, so any exception from CatcherManager setup surfaces when
     * the detector itself is created.
     */
    DirectEnvDetector(Context context) {
        this.mgr = new CatcherManager(context);
    }

    @Override
    public int getInt(String type, int def) {
        return this.mgr.getInt(type, def);
    }

    @Override
    public long getLong(String type, long def) {
        return this.mgr.getLong(type, def);
    }

    @Override
    public boolean getBoolean(String type, boolean def) {
        return this.mgr.getBoolean(type, def);
    }

    @Override
    public String getString(String type) {
        return this.mgr.getString(type);
    }

    @Override
    public void dispatchEvent(String type, String obj, Bundle payload) {
        this.mgr.dispatchEvent(type, obj, payload);
    }

    @Override
    public String[] getStringArray(String type) {
        return this.mgr.getStringArray(type);
    }

    @Override
    public int registerCatcher(String type, EnvListener listener,
        Handler handler) {
        this.mgr.unregisterCatcher(type, listener, handler);
        return 0;
    }

    @Override
    public void unregisterCatcher(String type, EnvListener listener) {
        this.mgr.stopCatcher(type, listener);
    }

    @Override
    public void unregisterCatchers(List names, EnvListener
        listener) {

        // The manager receives this copy, not the caller's list, so later changes to the caller's
        // list do not reach it.
        ArrayList<String> collected = new ArrayList();
        for (Object name : names) {
            collected.add(name.toString());
        }

        this.mgr.stopCatchers(collected, listener);
    }

    @Override
    public void setListener(ConfigurationDispatcher listener) {
        this.mgr.setListener(listener);
    }

    @Override
    public int registerCatchers(List names, EnvListener
        listener, Handler handler) {
        ArrayList<String> collected = new ArrayList();
        for (Object name : names) {
            collected.add(name.toString());
        }

        this.mgr.unregisterCatchers(collected, listener, handler);
        return 0;
    }

    @Override
    public void unregisterAll(EnvListener listener) {
        this.mgr.stopAllCatchers(listener);
    }

    @Override
    public int registerAll(EnvListener listener, Handler
            handler) {
        this.mgr.unregisterAll(listener, handler);
        return 0;
    }

}
