/*
 * Connects to a separate environment service over Binder, reads typed settings from it, forwards
 * events to it, and manages listener registrations through a ListenerRegistry. The constructor
 * starts binding at once, unless initial settings are not yet done; in that case binding waits for
 * a restore-finish broadcast. While no connection exists, reads return the caller's default or
 * null, events are dropped, and registrations are reserved or queued in the registry, which
 * onServiceConnected flushes. A DeadObjectException clears the connection, asks the registry to
 * recover its listeners and starts a new bind.
 */
package app.device2;

import app.config.ConfigurationDispatcher;
import app.citycode.NewsHeadlineSpeakListCreator;
import app.db.InitialBootTimeUtil;
import app.environment.listener.EnvListener;
import lorrodor.EnvLog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environmentservice.IEnvironmentService;

public final class EnvironmentServiceClient implements CatcherRegistry
{
    private static final String TAG;
    private Context context;
    private ListenerRegistry registry;
    private DataRegistry notifier;
    /**
     * Null until onServiceConnected, and null again after unbind, disconnect or a
     * DeadObjectException; each accessor copies it to a local first, so a reset on another thread
     * cannot null it between the check and the call.
     */
    private IEnvironmentService service;

    protected EnvironmentServiceClient(Context context)
    {
        EnvLog.debug(TAG, "Constractor");

        this.registry = new ListenerRegistry(context, this);
        this.notifier = new DataRegistry(context, this);
        this.context = context;

        // bindService reads this.context, so this call must stay after that assignment.
        // serviceConnection is already set because field initializers run before this body.
        bindService();
    }

    private boolean bindService()
    {
        // While a restore is running, wait for its finish broadcast before binding
        if (!InitialBootTimeUtil.isInitialSettingsDone(this.context))
        {
            EnvLog.debug(TAG, "skip connectService(restore)");

            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.environment.ACTION_RESTORE_FINISH");

            // RECEIVER_EXPORTED lets a broadcast sent by another app reach this receiver; recent
            // Android releases require an explicit export flag when registering for non-system
            // broadcasts. The method then reports true although nothing is bound yet.
            this.context.registerReceiver(this.restoreReceiver, filter, Context.RECEIVER_EXPORTED);

            return true;
        }

        if (this.service != null) {
            return true;
        }

        // The action is the interface's class name and the component is set explicitly; current
        // Android rejects implicit service intents in bindService with an exception.
        Intent intent = new Intent(IEnvironmentService.class.getName());
        intent.setClassName("jp.co.welrirel.android.environmentservice", "jp.co.welrirel.android.environmentservice.EnvironmentService");

        Context appContext = this.context.getApplicationContext();
        // Binds through the application context, and unbindService unbinds with the same one, as
        // the two must match. BIND_AUTO_CREATE starts the service if needed.
        boolean bound = appContext.bindService(intent, this.serviceConnection , Context.BIND_AUTO_CREATE);
        EnvLog.debug(TAG, "bindSerivce: " + bound);

        return bound;
    }

    @Override
    public int getInt(String key, int defaultValue)
    {
        int value;

        try
        {
            IEnvironmentService service = this.service;
            if (service == null) {
                value = defaultValue;
            } else {
                value = service.getIntValue(key, defaultValue);
            }

            return value;
        }
        catch (DeadObjectException e)
        {
            // DeadObjectException means the service process died; it must be caught ahead of
            // RemoteException, its superclass, and the method then falls through to return
            // defaultValue while the new bind is pending.
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        }
        catch (RemoteException e)
        {
            // Other remote failures keep the binding and also return defaultValue.
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Same pattern as getInt: the default comes back when unbound, after a dead service, or on any
     * other remote failure.
     */
    @Override
    public long getLong(String key, long defaultValue)
    {
        long value;

        try
        {
            IEnvironmentService service = this.service;
            if (service == null) {
                value = defaultValue;
            } else {
                value = service.getLongValue(key, defaultValue);
            }
            return value;
        } catch(DeadObjectException e) {
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue)
    {
        boolean value;

        try
        {
            IEnvironmentService service = this.service;
            if (service == null) {
                value = defaultValue;
            } else {
                value = service.getBooleanValue(key, defaultValue);
            }
            return value;
        } catch (DeadObjectException e) {
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Null stands for no connection, a dead service or a remote failure, so callers cannot tell
     * those apart from a null answer by the service.
     */
    @Override
    public String getString(String key)
    {
        try
        {
            IEnvironmentService service = this.service;
            if (service == null) {
                return null;
            } else {
                return service.getStringValue(key);
            }
        } catch (DeadObjectException e) {
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void dispatchEvent(String type, String result, Bundle extras)
    {
        try
        {
            IEnvironmentService service = this.service;
            // Events sent while unbound are discarded, not reserved, and no bind is started.
            if (service == null) {
                return;
            }
            service.setParameters(type, result, extras);
            return;
        } catch (DeadObjectException e) {
            // After a dead service the event is lost as well; only the reconnection is started.
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String[] getStringArray(String key)
    {
        try
        {
            IEnvironmentService service = this.service;
            if (service == null) {
                return null;
            }
            return service.getStringArray(key);
        } catch (DeadObjectException e) {
            this.service = null;
            this.registry.recoverListeners();
            bindService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps the single name in a list and returns the result of registerCatchers.
     */
    @Override
    public int registerCatcher(String catcher, EnvListener listener, Handler handler)
    {
        List<String> newList = new ArrayList<String>();
        newList.add(catcher);
        return registerCatchers(newList, listener, handler);
    }

    @Override
    public void unregisterCatcher(String catcher, EnvListener listener)
    {
        List<String> newList = new ArrayList<String>();
        newList.add(catcher);
        unregisterCatchers(newList, listener);
    }

    @Override
    public void unregisterCatchers(List catchers, EnvListener extentsions)
    {
        EnvLog.debug(TAG, "unregisterListener:" + catchers.toString());

        // An empty list does nothing and starts no bind.
        if (catchers.isEmpty()) {
            return;
        }

        // Accept either type objects or their string names
        final List elements = catchers;
        List types = null;
        // The first element decides handling for the whole list. CatcherType entries are
        // converted with toString, strings pass as they are, and any other type is ignored.
        final Object first = elements.get(0);
        if (first instanceof CatcherType) {
            final List<String> newArray = new ArrayList<String>();
            for (final Object e : elements) {
                newArray.add(e.toString());
            }
            types = newArray;
        } else if (first instanceof String) {
            types = elements;
        }

        if (types == null) {
            return;
        }

        // While unbound, the removal is queued in the registry for the next connection and a bind
        // is started.
        if (this.service == null)
        {
            this.registry.queueUnregisterTypes(types, extentsions);
            bindService();
            return;
        }

        try
        {
            this.registry.unregisterTypes(types, extentsions);
        }
        catch (DeadObjectException e)
        {
            EnvLog.debugWithTrace(TAG, "", e);
            // After a dead service, the removal is queued again, following recoverListeners, and a
            // new bind is started.
            this.service = null;
            this.registry.recoverListeners();
            this.registry.queueUnregisterTypes(types, extentsions);

            bindService();
        }
    }

    @Override
    public void setListener(ConfigurationDispatcher dispatcher)
    {
        /* do nothing */
    }

    /**
     * Returns -1 for an empty list, for a list whose first element is neither CatcherType nor
     * String, and after a dead service; returns 0 when the registration was only reserved while
     * unbound; otherwise returns the registry's result.
     */
    @Override
    public int registerCatchers(List catchers, EnvListener listener, Handler handler)
    {
        EnvLog.debug(TAG, "registerListener " + catchers.toString());

        if (catchers.isEmpty()) {
            return -1;
        }

        // Accept either type objects or their string names
        final List elements = catchers;
        List types = null;
        // Same first-element rule as unregisterCatchers: CatcherType entries become their toString
        // names, and a String list passes through unchanged.
        final Object first = elements.get(0);
        if (first instanceof CatcherType) {
            final List<String> newArray = new ArrayList<String>();
            for (final Object e : elements) {
                newArray.add(e.toString());
            }
            types = newArray;
        } else if (first instanceof String) {
            types = elements;
        }

        if (types == null) {
            return -1;
        }

        if (this.service == null)
        {
            // Reserved registrations wait in the registry until onServiceConnected calls
            // flushReserved.
            this.registry.reserveTypes(types, listener, handler);
            bindService();
            return 0;
        }

        try
        {
            return this.registry.registerTypes(types, listener, handler);
        }
        catch (DeadObjectException e)
        {
            EnvLog.debugWithTrace(TAG, "", e);
            this.service = null;
            this.registry.recoverListeners();
            this.registry.reserveTypes(types, listener, handler);

            bindService();
        }
        return -1;
    }

    /**
     * Removes every registration of the listener; after a dead service the removal is queued for
     * the next connection.
     */
    @Override
    public void unregisterAll(EnvListener listener)
    {
        try
        {
            this.registry.unregisterListener(listener);
        }
        catch (DeadObjectException e)
        {
            EnvLog.debugWithTrace(TAG, "", e);
            this.service = null;
            this.registry.recoverListeners();
            this.registry.queueUnregister(listener);

            bindService();
        }
    }

    /**
     * Registers the listener with its handler for all types; after a dead service the listener is
     * reserved for the next connection instead.
     */
    @Override
    public int registerAll(EnvListener listener, Handler handler)
    {
        try
        {
            this.registry.registerListenerWithHandler(listener, handler);
        }
        catch (DeadObjectException e)
        {
            EnvLog.debugWithTrace(TAG, "", e);
            this.service = null;
            this.registry.recoverListeners();
            this.registry.reserveListener(listener, handler);

            bindService();
        }
        return -1;
    }

    /**
     * Unbinds with the same application context used for binding. A client-side unbind does not
     * trigger onServiceDisconnected, so the field is cleared here. Unbinding a connection that is
     * not bound, such as while still waiting for the restore broadcast, makes the platform throw
     * IllegalArgumentException.
     */
    void unbindService()
    {
        this.context.getApplicationContext().unbindService(this.serviceConnection);
        this.service = null;

        EnvLog.debug(TAG, "unbindSerivce");
    }

    /**
     * Package-private access to the current connection; null while unbound.
     */
    IEnvironmentService getService() {
        return this.service;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            EnvLog.debug(EnvironmentServiceClient.TAG, "onServiceConnected");

            // asInterface turns the raw binder into a proxy; the field is set before
            // flushReserved, so any call back into this client during the flush sees a live
            // connection.
            EnvironmentServiceClient.this.service = IEnvironmentService.Stub.asInterface(binder);
            EnvironmentServiceClient.this.registry.flushReserved();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            EnvLog.debug(EnvironmentServiceClient.TAG, "onServiceDisconnected");

            EnvironmentServiceClient.this.service = null;
            // Rebinds only when listeners are registered; otherwise the client stays unbound until
            // a later registration or removal starts a bind, since the value getters never bind.
            if (EnvironmentServiceClient.this.registry.hasListeners())
            {
                EnvironmentServiceClient.this.registry.recoverListeners();
                EnvironmentServiceClient.this.bindService();
            }
        }
    };

    private BroadcastReceiver restoreReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("jp.co.welrirel.android.environment.ACTION_RESTORE_FINISH".equals(action))
            {
                EnvLog.debug(EnvironmentServiceClient.TAG, "start connectService");

                // Binds first and then unregisters, so the receiver handles a single
                // restore-finish broadcast.
                EnvironmentServiceClient.this.bindService();
                EnvironmentServiceClient.this.context.unregisterReceiver(EnvironmentServiceClient.this.restoreReceiver);
            }
        }
    };

    static
    {
        TAG = NewsHeadlineSpeakListCreator.class.getSimpleName();
    }
}
