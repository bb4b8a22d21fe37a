/*
 * Routes events from the catcher (this class is its EventHandler) to registered listeners, each on
 * its own Handler, while holding one partial wake lock per pending delivery. Registration fills
 * per-event listener lists in a normal or a persistent table and stores, per listener, its
 * handler, its ListenerKeys wrapper and, when logging is on, caller info. onEvent acquires the
 * lock once per listener and posts deliverEvent, which releases it again. Unregistering removes
 * the listener and, once every list is empty, drops all remaining holds. The maps are only touched
 * inside synchronized(this). When logging is on, a watchdog checks that the outstanding acquire
 * count has returned to zero.
 */
package app.environment.listener;

import app.device2.BuildCheck;
import app.device2.CatcherModeFilter;
import app.device2.Logger2;
import app.environment.listener.ListenerKeys;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EnvironmentListenerManager implements AbstractCatcher.EventHandler {

    private Context context;
    /**
     * Maps an event name to a List of listeners registered with longClock false. Only a listener
     * that becomes the first in one of these lists makes addListener report the event as newly
     * registered. Emptied lists stay in the map.
     */
    private Map normalListeners = new HashMap();
    /**
     * Maps an event name to listeners registered with longClock true; these events are never
     * reported in the lists returned by register or unregister calls.
     */
    private Map persistentListeners = new HashMap();
    /**
     * One Handler per listener, not per event: each new addListener overwrites it, so the latest
     * handler is used for all of that listener's events.
     */
    private Map listenerHandlers = new HashMap();
    /**
     * ListenerKeys per listener, set only by registerListener. A listener added through
     * registerListeners alone has no entry here, so deliverEvent skips the release check for it.
     */
    private Map listenerWrappers = new HashMap();
    /**
     * Holds {className, methodName} from captureCaller, recorded only if logging was enabled when
     * the listener was added.
     */
    private Map callerInfo = new HashMap();
    /**
     * Created only when BuildCheck.isDisabled() is true; onEvent checks the same condition before
     * using it, so it is never read while null.
     */
    private CatcherModeFilter eventFilter = null;

    /**
     * WakeLockの最大保持時間
     */
    private static final long wakeLockTimeout = TimeUnit.MINUTES.toMillis(5);

    /**
     * 呼び出し元特定時にスキップするクラス名
     */
    private static final List internalClassNames = Arrays.asList(
            "jp.co.welrirel.android.environment.listener.EnvironmentListenerManager",
            "jp.co.welrirel.android.environment.EnvironmentManager",
            "jp.co.welrirel.android.environment.LorroDorManager",
            "jp.co.welrirel.android.environment.LorroDorDirect",
            "jp.co.welrirel.android.environment.LorroDorBindService",
            "jp.co.welrirel.android.environment.LorroDorListenerManager");


    /**
     * A single partial wake lock shared by every delivery. Each acquire in dispatchWithWakeLock
     * must be matched by one releaseWakeLock call.
     */
    private PowerManager.WakeLock wakeLock;
    // 未解放回避用
    private Handler timeoutHandler;
    /**
     * Acquires made by dispatchWithWakeLock minus releases. It is reset to 0 when a release
     * throws, and the watchdog reads it.
     */
    private AtomicInteger wakeLockCount = new AtomicInteger(0);


    /**
     * Runs on timeoutHandler two minutes after the last onEvent (logging builds only). If any
     * acquire is still unreleased, it logs the count and throws InternalError on that thread.
     */
    private Runnable wakeLockWatchdog = new Runnable() {
        @Override
        public void run() {
            int count = wakeLockCount.get();
            if (count > 0) {
                String errorMessage = "over wakelock:" + wakeLockCount.get();
                Logger2.error("EnvironmentListenerManager", errorMessage);
                throw new InternalError("EnvironmentListenerManager: Not Release Wakelock");
            }
        }
    };

    /**
     * context must provide POWER_SERVICE. The lock is tagged with this class's name and is not
     * acquired until the first event.
     */
    public EnvironmentListenerManager(Context context) {
        this.context = context;

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());

        if(BuildCheck.isDisabled()){
            eventFilter = new CatcherModeFilter(context);
        }
    }

    /**
     * Drops one hold. WakeLock.release throws a RuntimeException when the lock has no hold left to
     * release; in that case the counter is forced to 0 instead of going negative.
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
            wakeLockCount.decrementAndGet();
        } catch (RuntimeException e) {
            Logger2.debug("EnvironmentListenerManager", "RuntimeException");
            wakeLockCount.set(0);
        }
    }

    /**
     * Called with the monitor held from both unregister methods. It returns as soon as any list in
     * either table is non-empty, so the lock is only released in full when no listener remains
     * anywhere.
     */
    private void releaseIfIdle() {
        for(Object value : normalListeners.values()) {
            if(((List)value).size() != 0) {
                return; //まだ通知を受け取りたい状態が残っているので維持
            }
        }

        for(Object value : persistentListeners.values()) {
            if(((List)value).size() != 0) {
                return; //まだ通知を受け取りたい状態が残っているので維持
            }
        }

        //完全に全ての通知が解除された状態なのでロックを解除
        while (wakeLock.isHeld()) {
            releaseWakeLock();
        }
    }

    /**
     * BundleをNullつぶさないようにcopyする
     */
    private Bundle copyBundle(Bundle bundle) {
        // A null bundle passes through as null. Otherwise each consumer gets its own shallow
        // Bundle clone, so the release check and the callback cannot see each other's changes to
        // the top-level keys.
        if (bundle == null) {
            return null;
        }

        return (Bundle) bundle.clone();
    }

    /**
     * 呼び出し元クラスを特定する処理
     */
    private String[] captureCaller() {
        // Walks the stack from the innermost frame outward. It returns the first frame whose class
        // has the package prefix checked here and is not in internalClassNames. A frame with a
        // null class name also matches, giving a null at index 0, which getCallerNames skips.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        if(stackTrace != null) {
            for (StackTraceElement st : stackTrace) {
                String className = st.getClassName();
                if (className == null ||
                        (className.startsWith("jp.co.welrirel.android") && !internalClassNames.contains(className))) {
                    return new String[]{className, st.getMethodName()};
                }
            }
        }
        // No frame matched, so both name and method are reported as "unknown".
        return new String[]{"unknown", "unknown"};
    }

    /**
     * Runs on the listener's handler thread. Every path ends in exactly one releaseWakeLock, which
     * balances the acquire made in dispatchWithWakeLock. Only NamedBundleListener instances
     * receive a callback here; for other listener types the delivery just releases the hold.
     */
    private void deliverEvent(EnvListener listener, String event, Bundle bundle) {
        ListenerKeys listenerKeys;
        synchronized (this) {
            listenerKeys = (ListenerKeys) listenerWrappers.get(listener);
        }
        // listenerKeys is null when the listener was added only through registerListeners, or was
        // unregistered before this post ran. In that case the release check is skipped. If
        // shouldRelease returns true, the listener is not called at all.
        if(listenerKeys != null &&
                listenerKeys.shouldRelease(event, copyBundle(bundle), listener)) {
            Logger2.verbose("EnvironmentListenerManager", "release:" + event + "," + listener.getClass().getSimpleName());
            releaseWakeLock();
            return;
        }

        if(listener instanceof NamedBundleListener) {
            ((NamedBundleListener) listener).onNamedBundle(event, copyBundle(bundle));
        }

        Logger2.verbose("EnvironmentListenerManager", "release:" + event + "," + listener.getClass().getSimpleName());
        releaseWakeLock();
    }

    /**
     * The caller must hold the monitor. Example for event "A" in the normal table: adding X to an
     * absent or empty list gives size 1 and returns true; adding Y then gives size 2 and returns
     * false; adding X again returns false at the contains check.
     */
    private boolean addListener(String event, EnvListener listener, Handler handler, boolean isLongClock) {
        Map table;
        if(isLongClock) {
            table = persistentListeners;
        } else {
            table = normalListeners;
        }
        List item;
        boolean isRegisterEvent = false;
        // 既にリスナーが登録されているか
        if(table.containsKey(event)) {
            item = (List)table.get(event);
            // 登録済みか
            if(item.contains(listener)) {
                // On a duplicate, the handler and caller info are left as they were.
                return false;
            }
        } else {
            item = new ArrayList();
        }
        item.add(listener);
        // This overwrites any handler stored for this listener by an earlier event.
        listenerHandlers.put(listener, handler);

        // This put is needed for a newly created list; for an existing list it stores the same
        // object again.
        table.put(event, item);
        if(Logger2.isEnabled()){
            callerInfo.put(listener, captureCaller());
        }
        // Persistent registrations always return false, even for the first listener.
        if(!isLongClock && item.size() == 1) {
            isRegisterEvent = true;
        }

        return isRegisterEvent;
    }

    private void dispatchWithWakeLock(
            final EnvListener listener,
            final Handler handler,
            final String event,
            final Bundle bundle) {

        // The lock is acquired before posting, so the device stays awake until deliverEvent runs.
        // The 5-minute timeout bounds a hold that is never released.
        Logger2.verbose("EnvironmentListenerManager", "lock:" + event + "," + listener.getClass().getSimpleName());
        wakeLock.acquire(wakeLockTimeout);
        wakeLockCount.incrementAndGet();

        // deliverEvent gets the original bundle and clones it itself on the handler thread.
        handler.post(() -> deliverEvent(listener, event, bundle));
    }

    @Override
    public void onEvent(String event, Bundle bundle) {
        if(Logger2.isEnabled()){
            if(timeoutHandler != null){
                timeoutHandler.removeCallbacks(wakeLockWatchdog);
            }
        }
        synchronized (this) {
            Logger2.debug("EnvironmentListenerManager", "onNotify:" + event);
            // A restricted event returns before any acquire. The watchdog is not re-armed, because
            // it was already cancelled above.
            if(BuildCheck.isDisabled()){
                if(eventFilter.isRestricted(event)){
                    return;
                }
            }
            if (normalListeners.containsKey(event)) {
                List listeners = (List) normalListeners.get(event);

                for (Object obj : listeners) {
                    EnvListener listener = (EnvListener) obj;
                    dispatchWithWakeLock(listener,
                            (Handler) listenerHandlers.get(listener),
                            event,
                            bundle);
                }
            }
            if (persistentListeners.containsKey(event)) {
                List listeners = (List) persistentListeners.get(event);
                for (Object obj : listeners) {
                    EnvListener listener = (EnvListener) obj;
                    dispatchWithWakeLock(listener,
                            (Handler) listenerHandlers.get(listener),
                            event,
                            bundle);
                }
            }
        }
        // The HandlerThread is created lazily on the first logged event and kept. The check runs
        // 120000 ms after this call returns, unless another onEvent cancels it first.
        if(Logger2.isEnabled()){
            // 異常状態を検知する処理
            // onEventが帰ってきて、2分以内にWakeLockが全て解放されてない場合はエラー
            if(timeoutHandler == null){
                HandlerThread handlerThread = new HandlerThread("EnvironmentListenerManager");
                handlerThread.start();
                timeoutHandler = new Handler(handlerThread.getLooper());
            }
            timeoutHandler.postDelayed(wakeLockWatchdog, TimeUnit.MINUTES.toMillis(2));
        }
    }

    /**
     * 指定されたイベント名に登録されている呼び出し元のクラス名などを取得する
     * @param eventName イベント名
     * @return 呼び出し元のクラス名
     */
    public synchronized List getCallerNames(String eventName){

        // Searches only the normal table. Listeners added while logging was off have no callerInfo
        // and are skipped.
        List callerNameList = new ArrayList();
        List listeners = (List) normalListeners.get(eventName);

        if(listeners != null){
            for (Object obj : listeners) {
                EnvListener listener = (EnvListener) obj;
                String[] callerInfos = (String[]) callerInfo.get(listener);
                if(callerInfos != null && callerInfos.length > 1){
                    if(callerInfos[0] != null){
                        callerNameList.add(callerInfos[0]);
                    }
                }
            }
        }
        return callerNameList;
    }

    /**
     * Returns only normal-table keys. Keys whose lists were emptied by unregistering are still
     * included.
     */
    public List getEventNames(){
        List eventNameList = new ArrayList();

        synchronized (this) {
            Iterator ite = normalListeners.entrySet().iterator();
            while(ite.hasNext()) {
                Map.Entry listener = (Map.Entry) ite.next();
                eventNameList.add((String)listener.getKey());
            }
        }
        return eventNameList;
    }


    /**
     * ListenerKeys derives the event list from the listener and context. The wrapper is stored
     * before registration so that deliverEvent can already find it for the first event. Returns
     * the events that gained their first normal listener.
     */
    public List registerListener(EnvListener listener, Handler handler, boolean longClock) {
        //必要な通知のリストを応答
        ListenerKeys listenerKeys = new ListenerKeys(listener, context);
        List events = listenerKeys.getKeys();

        //通知リスナー登録時点で、単体のリスナーに対しての設定情報を保持
        synchronized (this) {
            listenerWrappers.put(listener, listenerKeys);
        }

        return registerListeners(events, listener, handler, longClock);
    }

    /**
     * A null listener returns an empty list. The whole loop runs under the monitor, so a
     * concurrent onEvent sees either none or all of these additions.
     */
    public List registerListeners(List events, EnvListener listener, Handler handler, boolean longClock) {
        List registeredEvents = new ArrayList();
        if(listener == null) {
            return registeredEvents;
        }
        synchronized (this) {
            for(Object event : events) {
                if(addListener((String) event, listener, handler, longClock)){
                    registeredEvents.add(event);
                }
            }
        }

        return registeredEvents;
    }

    /**
     * Removes the listener from every event in both tables. Returns the normal events whose lists
     * became empty because of this removal. Persistent removals are never reported. Afterwards the
     * per-listener data is dropped and the wake lock may be released.
     */
    public List unregisterListener(EnvListener listener) {
        List unregisteredEvents = new ArrayList();
        if(listener == null) {
            return unregisteredEvents;
        }
        synchronized (this) {

            for(Object obj : normalListeners.keySet()) {
                String event = (String)obj;
                List item = (List)normalListeners.get(event);
                if(item.remove(listener)) {
                    if(item.size() == 0) {
                        unregisteredEvents.add(event);
                    }
                }
                normalListeners.put(event, item);
            }
            for(Object obj : persistentListeners.keySet()) {
                String event = (String)obj;
                List item = (List)persistentListeners.get(event);
                item.remove(listener);
                persistentListeners.put(event, item);
            }

            Logger2.debug("EnvironmentListenerManager" , "unregisterListener:" + listener.getClass().getSimpleName());

            listenerHandlers.remove(listener);
            listenerWrappers.remove(listener);
            callerInfo.remove(listener);
            releaseIfIdle();
        }

        return unregisteredEvents;
    }

    /**
     * Removes the listener only from the given events. Its handler, wrapper and caller info are
     * dropped only if it remains in no list of either table. Example: a listener on A and B keeps
     * its data after unregistering [A], and loses it after a later call with [B].
     */
    public List unregisterListeners(List events, EnvListener listener) {
        List unregisteredEvents = new ArrayList();
        if(listener == null) {
            return unregisteredEvents;
        }
        synchronized (this) {
            for(Object obj : events) {
                String event = (String)obj;
                if(normalListeners.containsKey(event)) {
                    List item = (List)normalListeners.get(event);

                    if(item.remove(listener)) {
                        if(item.size() == 0) {
                            unregisteredEvents.add(event);
                        }
                    }
                    normalListeners.put(event, item);
                }
                if(persistentListeners.containsKey(event)) {
                    List item = (List)persistentListeners.get(event);
                    item.remove(listener);
                    persistentListeners.put(event, item);
                }
            }

            // Stays true only if the listener appears in no normal list; the persistent table is
            // checked only in that case.
            boolean isAllEvent = true;
            for(Object obj : normalListeners.keySet()) {
                String event = (String)obj;
                List item = (List)normalListeners.get(event);
                if(item.contains(listener)) {
                    isAllEvent = false;
                    break;
                }
            }
            if(isAllEvent) {
                for(Object obj : persistentListeners.keySet()) {
                    String event = (String)obj;
                    List item = (List)persistentListeners.get(event);
                    if(item.contains(listener)) {
                        isAllEvent = false;
                        break;
                    }
                }
                if(isAllEvent) {
                    Logger2.debug("EnvironmentListenerManager" , "unregisterListener:" + listener.getClass().getSimpleName());

                    listenerHandlers.remove(listener);
                    listenerWrappers.remove(listener);
                    callerInfo.remove(listener);
                    releaseIfIdle();
                }
            }
        }

        return unregisteredEvents;
    }
}
