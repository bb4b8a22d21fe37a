/*
 * Keeps the app-side table of which EnvListener wants which event type and relays events from the
 * bound environment service to each listener on that listener's Handler. Registering asks the
 * service for a callback only for types that had no listener yet. Unregistering drops the callback
 * once a type's list empties and can unbind when nothing is left. While the service is unbound,
 * requests are queued as ListenerRegistration entries and replayed in order by flushReserved,
 * which also runs on the next incoming event.
 */
package app.device2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.environment.listener.EnvListener;
import app.environment.listener.ListenerKeys;
import app.environment.listener.NamedBundleListener;
import app.util.TimeoutConfig;
import lorrodor.CallbackTester;
import lorrodor.EnvLog;
import jp.co.welrirel.android.environmentservice.IEnvironmentCallback;
import jp.co.welrirel.android.environmentservice.IEnvironmentService;

public class ListenerRegistry {
    private static final String TAG = "j";

    /**
     * Event type to its listener list. A type is present only while its list is non-empty, and
     * that presence decides whether the service callback for the type must be registered or
     * unregistered.
     */
    private final Map listenersByType = new HashMap();

    /**
     * Acquired once per posted callback with a timeout and released once in dispatchChange,
     * keeping the device awake between an event arriving and its listener running.
     */
    private final PowerManager.WakeLock wakeLock;
    private final Context context;
    private final EnvironmentServiceClient connector;

    // registrations queued until the service is bound
    private final ConcurrentLinkedQueue reservedQueue = new ConcurrentLinkedQueue();

    /**
     * One Handler per listener, shared by all of its types; registering again with another handler
     * replaces it for every type the listener already has.
     */
    private final Map handlersByListener = new HashMap();

    /**
     * Created only when Build.TYPE is "eng" and null otherwise; each use is guarded by the same
     * check.
     */
    private CallbackTester debugLogger;

    /**
     * ListenerKeys for listeners registered through registerListenerWithHandler. When present,
     * dispatchChange routes the event through it instead of calling the listener directly.
     */
    private Map clientsByListener = new HashMap();

    private final IEnvironmentCallback.Stub callback =
        new IEnvironmentCallback.Stub() {
            // Called by the service, normally on a binder thread. Setting the class loader lets
            // the bundle unparcel app classes when a listener reads it.
            @Override
            public void onEvent(String type, Bundle bundle) {
                if (bundle != null) {
                    bundle.setClassLoader(ListenerRegistry.this.context.getClassLoader());
                }

                // Requests queued while unbound are replayed before this event is delivered. The
                // isEmpty check avoids taking the registry lock when nothing is queued.
                if(! ListenerRegistry.this.reservedQueue.isEmpty()) {
                    ListenerRegistry.this.flushReserved();
                }
                // Only the posting happens under the lock; each listener runs later on its
                // Handler's thread, outside this lock.
                synchronized (ListenerRegistry.this) {
                    if(ListenerRegistry.this.listenersByType.containsKey(type)) {
                        for (EnvListener el :
                            (List<EnvListener>) ListenerRegistry
                                .this.listenersByType.get(type)) {
                            ListenerRegistry.this.postCallback(el, type,
                                bundle);
                        }
                    }
                }
            }
        };

    public ListenerRegistry(Context context, EnvironmentServiceClient conn) {
        this.connector = conn;

        // "power" is the Context.POWER_SERVICE name.
        PowerManager pm = (PowerManager)context.getSystemService("power");
        this.wakeLock = pm.newWakeLock(1, "Environment callback");
        this.context = context;

        if(android.os.Build.TYPE.equals("eng")) {
            this.debugLogger = new CallbackTester(context, this);
        }
    }

    /**
     * Linear scan of every type list, used to decide whether a listener's handler and keys can be
     * dropped.
     */
    private boolean isListening(EnvListener listener) {
        for(Map.Entry e: (Set<Map
            .Entry>)this.listenersByType.entrySet()) {
            if(((List)e.getValue()).contains(listener)) {
                return true;
            }
        }

        return false;
    }

    private String describeQueue() {
        StringBuilder sb = new StringBuilder();
        for(ListenerRegistration lr: (ConcurrentLinkedQueue<ListenerRegistration>)this.reservedQueue) {
            sb.append(lr.getEntries().toString());
        }
        return sb.toString();
    }

    private void dispatchChange(String type, EnvListener listener,
        Bundle bundle) {
        try {
            EnvLog.debug(TAG, "run onChange: " + type + " to: " +
                listener);

            // Routing order: a stored ListenerKeys first, then a NamedBundleListener call;
            // otherwise the event is only logged as undeliverable.
            if(this.clientsByListener.containsKey(listener))  {
                ((ListenerKeys)this.clientsByListener
                    .get(listener)).onChange(type, bundle, listener);
            } else if(listener instanceof NamedBundleListener) {
                ((NamedBundleListener)listener).onNamedBundle(type, bundle);
            } else {
                EnvLog.error(TAG, "ERROR can't call onChange: " + type + " to: " + listener);
            }
        } catch(Exception e) {
            // A listener that throws is removed from this one type only, through unregisterTypes,
            // which also unbinds the service if that leaves no listeners at all.
            EnvLog.debugWithTrace(TAG, "Exception@onChange forceUnregister", e);

            List types = new ArrayList();
            types.add(type);

            try {
                this.unregisterTypes(types, listener);
            } catch(Exception ex) {
                // only a dead service is ignored here
                if (!(ex instanceof DeadObjectException)) {
                    throw (RuntimeException) ex;
                }
            }
        } finally {
            // Runs for every dispatch, matching the acquire in postCallback. A failed release, for
            // example after the timed acquire has already lapsed, is logged rather than thrown.
            try {
                this.wakeLock.release();
            } catch(Exception e) {
                EnvLog.debugWithTrace(TAG, "", e);
            }
        }
    }

    /**
     * Returns true only when the type had no listeners before, which means the service callback
     * must be registered for it. A listener already listed is not added again; its handler is
     * replaced.
     */
    private boolean addTypeListener(String type, EnvListener
        listener, Handler handler) {
        if(this.listenersByType.containsKey(type)) {
            List tmp = (List)this.listenersByType.get(type);

            if(!(tmp).contains(listener)) {
                tmp.add(listener);

                this.listenersByType.put(type, tmp);
            }
            this.handlersByListener.put(listener, handler);

            return false;
        } else {
            ArrayList newItemList = new ArrayList();
            newItemList.add(listener);
            this.listenersByType.put(type, newItemList);
            this.handlersByListener.put(listener, handler);
            return true;
        }
    }

    /**
     * Registers the service callback for the given types in one call and returns 0 on success or
     * -1 on any failure. Example: a result of 3 from the service leads to unregisterCallback for
     * the same types and a return of -1. A DeadObjectException is rethrown unchanged without that
     * cleanup; other RemoteExceptions trigger a best-effort unregister, are logged and give -1.
     */
    private int registerRemote(List types) {
        IEnvironmentService env = this.connector.getService();

        try {
            int result = env.registerCallback(types, this.callback);

            if(result != 0) {
                env.unregisterCallback(types, this.callback);
                return -1;
            }

            return result;
        } catch(DeadObjectException e) {
            throw sneakyThrow(e);
        } catch(RemoteException e) {
            try {
                env.unregisterCallback(types, this.callback);
            } catch(RemoteException ex) {
                EnvLog.debugWithTrace(TAG, "", ex);
            }

            EnvLog.debugWithTrace(TAG, "", e);
            return -1;
        }
    }

    /**
     * Uses the handler that addTypeListener stored with the listener. The wake lock taken here is
     * released by dispatchChange when the Runnable runs, and the timeout bounds it if the Runnable
     * never runs.
     */
    private void postCallback(final EnvListener listener, final
        String type, final Bundle bundle) {
        wakeLock.acquire(TimeoutConfig.WAKE_LOCK_TIMEOUT);
        ((Handler)this.handlersByListener.get(listener)).post(new
            Runnable() { public void run() {
                ListenerRegistry.this.dispatchChange(type, listener, bundle);
                }});
    }

    /**
     * Returns true only when the last listener of the type is removed. The handler and key entries
     * are kept while the listener is still listed under another type.
     */
    private boolean removeTypeListener(String type, EnvListener
        listener) {
        if(!this.listenersByType.containsKey(type)) {
            return false;
        }

        List tmp = (List)this.listenersByType.get(type);
        tmp.remove(listener);
        this.listenersByType.put(type, tmp);

        if(!this.isListening(listener)) {
            this.handlersByListener.remove(listener);
            this.clientsByListener.remove(listener);
        }

        if(tmp.size() == 0) {
            this.listenersByType.remove(type);
            return true;
        }

        return false;
    }

    /**
     * Injects an event locally as if the service had sent it, going through the same
     * flush-then-post path.
     */
    public void dispatchEvent(String type, Bundle bundle) throws RemoteException {
        this.callback.onEvent(type, bundle);
    }

    public void dumpState() {
        EnvLog.debug(TAG, "mListenerMap:");

        for(Map.Entry e: (Set<Map
            .Entry>)this.listenersByType.entrySet()) {
            EnvLog.debug(TAG, "type: " + e.getKey());
            EnvLog.debug(TAG, "listener: " + Arrays.toString(((List)e.getValue()).toArray()));
        }

        EnvLog.debug(TAG, "mHandlerMap:");

        for(Map.Entry e: (Set<Map
            .Entry>)this.handlersByListener.entrySet()) {
            EnvLog.debug(TAG, "listener: " + e.getKey());
            EnvLog.debug(TAG, "handler: " + e.getValue());
        }

        Iterator iterator = this.reservedQueue.iterator();

        while(iterator.hasNext()) {
            ListenerRegistration lr =
                (ListenerRegistration) iterator.next();
            EnvLog.debug(TAG, "kind: " + lr.getType());
            EnvLog.debug(TAG, "types: " + Arrays.toString
                (lr.getEntries().toArray()));
            EnvLog.debug(TAG, "listener: " + lr.getListener());
            EnvLog.debug(TAG, "handler: " + lr.getHandler());
        }
    }

    boolean hasListeners() { return ! this.listenersByType
        .isEmpty(); }

    /**
     * Replays queued requests in FIFO order while the service is bound. Each entry is polled
     * before it runs, so a DeadObjectException simply drops it and the loop goes on. Kind 0
     * registers; any other kind unregisters with forceUnbind false, leaving the unbind decision to
     * the check after the loop.
     */
    public synchronized void flushReserved() {
        EnvLog.debug(TAG, "registReservedListener " +
            this.describeQueue());

        boolean ignoredExtra = false;
        boolean isUnregistering = false;
        while(!reservedQueue.isEmpty() && connector.getService() != null) {
            ListenerRegistration lr = (ListenerRegistration)this.reservedQueue.poll();
            try {
                if (lr.getType() == 0) {
                    isUnregistering = false;
                    registerTypes(lr.getEntries(), lr.getListener(), lr.getHandler());
                } else {
                    isUnregistering = true;
                    unregisterTypesInternal(lr.getEntries(), lr.getListener(), ignoredExtra);
                }

            } catch (Exception e) {
                // a dead service only skips this entry
                if (!(e instanceof DeadObjectException)) {
                    throw (RuntimeException) e;
                }
            }
        }

        // isUnregistering reflects only the last processed entry. Example: a queue of [register A,
        // unregister A] ends with no listeners and an unregister last, so the service is unbound;
        // [unregister A, register B] ends with a register and stays bound.
        if (connector.getService() != null && isUnregistering && listenersByType.isEmpty()) {
            if(android.os.Build.TYPE.equals("eng")) {
                this.debugLogger.unregister();
            }

            this.connector.unbindService();
        }
    }



    /**
     * Prepares for re-registration: every listener-type pair becomes its own kind 0 entry with the
     * listener's handler, placed ahead of what was already queued. Example: {a:[L1,L2], b:[L1]}
     * yields three entries. Clearing the maps makes the next flushReserved treat each type as new
     * and register its callback with the service again. clientsByListener is kept, so ListenerKeys
     * routing survives.
     */
    public synchronized void recoverListeners() {
        List tmp = new ArrayList();

        for(Map.Entry <String, List<EnvListener>>handlerList: (Set<Map
            .Entry>)this.listenersByType.entrySet()) {
            for(EnvListener listener: handlerList.getValue()) {
                List types = new ArrayList();
                types.add(handlerList.getKey());
                ListenerRegistration reg = new
                    ListenerRegistration(0, types, listener,
                    (Handler)this.handlersByListener.get(listener));
                tmp.add(reg);
            }
        }

        while(! this.reservedQueue.isEmpty()) {
            tmp.add(this.reservedQueue.poll());
        }

        this.listenersByType.clear();
        this.handlersByListener.clear();
        this.reservedQueue.addAll(tmp);
        EnvLog.debug(TAG, "recoverListeners " +
            this.describeQueue());
    }

    public synchronized int registerListenerWithHandler(EnvListener listener,
        Handler handler) throws DeadObjectException {
        // ListenerKeys derives the types from the listener. It is stored so dispatch goes through
        // it, and it is removed once the listener has no types left.
        ListenerKeys keys = new ListenerKeys(listener, this.context);
        List listeners = keys.getTypes();
        this.clientsByListener.put(listener, keys);
        return this.registerTypes(listeners, listener, handler);
    }

    /**
     * When unbound, the request is only queued and 0 is returned. Otherwise only types that had no
     * listener before go to the service, in one call; on failure the listener is removed from just
     * those new types and -1 is returned. Example: types [a, b] with a already held by another
     * listener sends only [b], and a failure leaves the listener on a.
     */
    public synchronized int registerTypes(List types, EnvListener
        listener, Handler handler) throws DeadObjectException {
        // On eng builds this runs on every call, including replays from flushReserved.
        if(android.os.Build.TYPE.equals("eng")) {
            this.debugLogger.register();
        }

        if(this.connector.getService() == null) {
            this.reserveTypes(types, listener, handler);
            return 0;
        } else {

            List registeredTypes = new ArrayList<String>();

            for(String type: (Iterable<String>)types) {
                if(this.addTypeListener(type, listener, handler)) {
                    registeredTypes.add(type);
                }
            }

            if(!registeredTypes.isEmpty()) {
                int result = this.registerRemote(registeredTypes);
                if(result != 0) {
                    for(String type: (Iterable<String>)registeredTypes) {
                        this.removeTypeListener(type, listener);
                    }
                }
                return result;
            } else {
                return 0;
            }
        }
    }

    /**
     * Queues a kind 0 entry for the types ListenerKeys derives, whether or not the service is
     * bound; it takes effect at the next flushReserved.
     */
    public synchronized void reserveListener(EnvListener listener,
        Handler handler) {
        List listeners = (new ListenerKeys(listener, this.context)).getTypes();
        this.reservedQueue.add(new ListenerRegistration(0, listeners, listener, handler));
    }

    public synchronized void reserveTypes(List types, EnvListener
        listener, Handler handler) {
        this.reservedQueue.add(new ListenerRegistration(0, types, listener, handler));
    }
    /**
     * Kind 1 entries carry no handler, since replaying an unregistration needs only the types and
     * the listener.
     */
    synchronized void queueUnregister(EnvListener listener) {
        List listeners = (new ListenerKeys(listener, this.context)).getTypes();
        this.reservedQueue.add(new
            ListenerRegistration(1, listeners, listener, null));
    }

    synchronized void queueUnregisterTypes(List types, EnvListener listener) {
        this.reservedQueue.add(new
            ListenerRegistration(1, types, listener, null));
    }
    /**
     * Unregisters the types a new ListenerKeys derives for the listener, with forceUnbind, so
     * removing the last listener unbinds the service.
     */
    public synchronized void unregisterListener(EnvListener listener) throws DeadObjectException {
        List types = (new ListenerKeys(listener, this.context)).getTypes();
        this.unregisterTypes(types, listener);
    }

    public synchronized void unregisterTypes(List types, EnvListener
        listener) throws DeadObjectException {
        this.unregisterTypesInternal(types, listener, true);
    }

    /**
     * Only NamedBundleListener instances and listeners registered through
     * registerListenerWithHandler are removed from the maps. For other listeners this call can
     * only unbind. With forceUnbind, it unbinds once no listeners remain.
     */
    public synchronized void unregisterTypesInternal(List types_, EnvListener listener_, boolean forceUnbind) throws DeadObjectException {
        // When unbound, the call becomes a queued kind 1 entry, which flushReserved later replays
        // with forceUnbind false.
        IEnvironmentService service = this.connector.getService();
        EnvListener listener = listener_;
        List types = types_;

        if(service == null) {
            this.queueUnregisterTypes(types, listener);
            return;
        } else {
            List unregisterTypes = new ArrayList();
            if(listener instanceof NamedBundleListener
                || this.clientsByListener.containsKey(listener)) {
                for(String type: (Iterable<String>)types) {
                    if(this.removeTypeListener(type, listener)) {
                        unregisterTypes.add(type);
                    }
                }

                // Only types whose last listener just left are removed from the service. A
                // RemoteException other than DeadObjectException is logged, and the local maps
                // stay updated.
                if(unregisterTypes.size() != 0) {
                    try {
                        service.unregisterCallback(unregisterTypes, this.callback);
                    } catch(DeadObjectException e) {
                        throw sneakyThrow(e);
                    } catch(RemoteException e) {
                        EnvLog.debugWithTrace(TAG, "", e);
                    }
                }
            }

            if(forceUnbind && this.listenersByType.isEmpty()) {
                if(android.os.Build.TYPE.equals("eng")) {
                    this.debugLogger.unregister();
                }

                this.connector.unbindService();
            }

        }
    }

    // Rethrows a checked exception without declaring it, so callers can still catch it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
