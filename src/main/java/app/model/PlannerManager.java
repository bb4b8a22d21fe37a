/*
 * Keeps a registry of planner classes by name, creates and tears down planner instances, and ranks
 * the running ones into a priority order that it publishes to listeners. Instances are built only
 * on a dedicated handler thread. sendStartMessage counts a request and posts it. The handler then
 * builds the class if it is registered, fully agreed and not yet running, and wires it to the
 * shared context, event sink, job manager, competitor and bundle store. Preference changes, batch
 * starts and stops, output reports and special-priority requests lead to publishState, which ranks
 * planners through getPriorities. The updating flag suppresses publishing while a batch holds the
 * monitor, and special priority changes apply only for the token at the head of the lock list.
 */
package app.model;

import app.consent.ConsentPreferenceManager;
import app.device2.LorroDorManager;
import app.planner.PlannerHistoryDao;
import app.util.DebugLog;
import settings.AppPreferences;

import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.emopar.planner.ExternalPlanner;
import jp.co.welrirel.android.emopar.planner.noplanner.RecommendPlanner;

public class PlannerManager {
    /**
     * Registered planner classes keyed by name; a name here may or may not have a running instance
     * in planners.
     */
    private Map plannerClasses = new HashMap<>();
    /**
     * Running planner instances keyed by the name they were started under, guarded by this
     * monitor; start hands this same map to the SpeakCompetitor.
     */
    private Map planners = new HashMap<>();
    /**
     * SpeechEventListener instances, each added once; most callers copy this list under the
     * monitor before calling out.
     */
    private List listeners = new ArrayList();
    /**
     * Ordered TextHolder tokens; only the token at index 0 may change special priority (see
     * hasLock).
     */
    private List specialLocks = new ArrayList();
    private Handler messageHandler = null;
    private SpeakCompetitor scheduler = null;
    private BundleHolder preferenceStore = new BundleHolder();
    /**
     * Topic to OutputType collected by setOutputted until a finalizing call; insertion order
     * decides the order in which planners are notified.
     */
    private Map outputted = new LinkedHashMap();
    private Context context;
    private LorroDorManager eventSink;
    private JobSchedulerManager tracker;
    private SpecialPriorityTimer worker;
    private ConsentPreferenceManager consentStore;
    /**
     * True while prefListener is registered, so register and unregister can each be called
     * repeatedly without doubling up.
     */
    private boolean prefListening;
    /**
     * While true, publishState returns without publishing, so a batch of changes ends in a single
     * publish.
     */
    private boolean updating;
    /**
     * Topics reported with status level 2 and not yet cleared by level 3, kept without duplicates
     * in arrival order.
     */
    private LinkedList pendingPlanners = new LinkedList<>();
    /**
     * When true, preference changes are logged but start and stop nothing.
     */
    private boolean pauseReactions = false;
    /**
     * First error code per planner name since the last finalizing setOutputted; later codes for
     * the same name are dropped.
     */
    private Map outputErrors = new HashMap();
    /**
     * Start requests sent and not yet handled. The looper takes a message off its queue before the
     * handler waits for this lock, so the queue alone does not tell that a start is still to come.
     */
    private int startsInFlight = 0;

    /**
     * Creates the planner thread and its handler, then the competitor, then registers the timer
     * and the preference listener. It must run before anything that posts a start message, because
     * messageHandler is null until here.
     */
    public void start() {
        HandlerThread handlerThread = new HandlerThread("PlannerThread");
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Only message code 1, a start request, is handled; other codes return without
                // touching startsInFlight.
                if (message.what != 1)
                    return;
                synchronized (PlannerManager.this) {
                    // The count falls before the checks, so a request that is skipped or fails
                    // still counts as handled and cannot leave a waiter blocked.
                    startsInFlight--;
                    String name = (String) message.obj;
                    // A start is skipped if the name is unregistered, lacks full agreement, or
                    // already has an instance, so duplicate requests for one name create only one
                    // planner.
                    if (plannerClasses.containsKey(name) && consentStore.isFullyAgreedFor(name) && !planners.containsKey(name)) {
                        Class cls = (Class) plannerClasses.get(name);
                        try {
                            // ExternalPlanner is built with its name; any other class is built
                            // through newInstance, so it needs an accessible no-argument
                            // constructor.
                            AbstractSpeechAgent planner = cls.equals(ExternalPlanner.class) ? new ExternalPlanner(name) : (AbstractSpeechAgent) cls.newInstance();
                            // The only checked exceptions caught come from newInstance, which runs
                            // before this put, so a failed instantiation leaves planners
                            // unchanged.
                            planners.put(name, planner);
                            planner.setAppContext(context);
                            planner.setDispatcher(eventSink);
                            planner.setJobManager(tracker);
                            planner.setSession(scheduler);
                            planner.setPreferenceStore(preferenceStore);
                            planner.setCallback(new PlannerCallback() {
                                @Override
                                public void onPlannerEvent(AbstractSpeechAgent planner, SpeechPriority pri) {
                                    // A planner-raised event disallows partial speech on that
                                    // planner and republishes a non-special order.
                                    planner.disallowPartialSpeech();
                                    publishState(false);
                                }

                                @Override
                                public void onStatus(String topic, int level) {
                                    // Level 2 queues the topic as pending and level 3 removes it;
                                    // neither level reaches the listeners.
                                    if (level == 2) {
                                        if (!pendingPlanners.contains(topic))
                                            pendingPlanners.offer(topic);
                                        return;
                                    }
                                    if (level == 3) {
                                        if (pendingPlanners.contains(topic))
                                            pendingPlanners.remove(topic);
                                        return;
                                    }
                                    // The snapshot is taken under the monitor so listeners run
                                    // without it held and may add listeners during their callback.
                                    List listenerSnapshot;
                                    synchronized (PlannerManager.this) {
                                        listenerSnapshot = new ArrayList(listeners);
                                    }
                                    for (SpeechEventListener listener : (List<SpeechEventListener>) listenerSnapshot) {
                                        // Levels 1 and 4 become listener progress types 1 and 2;
                                        // any other level is passed to no listener.
                                        if (level == 1) {
                                            listener.onSpeechProgress(topic, 1);
                                        } else if (level == 4) {
                                            listener.onSpeechProgress(topic, 2);
                                        }
                                    }
                                }

                                @Override
                                public void onMessage(String sender, String receiver, Object message) {
                                    DebugLog.debugLog("PlannerManager", "sendMessageToOtherPlanner " + sender + " -> " + receiver);
                                    // Messages are routed by agent name through findPlanner; an
                                    // unknown receiver means the message is dropped.
                                    AbstractSpeechAgent agent = findPlanner(receiver);
                                    if (null != agent)
                                        agent.onExtra(sender, message);
                                }
                            });
                            // onResume is called only after every collaborator and the callback
                            // have been set.
                            planner.onResume();
                            if (DebugLog.isEnabled())
                                DebugLog.debugLog("PlannerManager", "startPlanner(" + planner.getAgentName() + ")");
                        } catch (IllegalAccessException e) {
                            // On failure the trace is printed and no planner is added for this
                            // name.
                            e.printStackTrace();
                        } catch (InstantiationException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Once no start request is left, this wakes callers blocked in wait() in
                    // stopPlanners or stopAllPlanners.
                    if (startsInFlight == 0)
                        PlannerManager.this.notifyAll();
                }
            }
        };
        // The competitor gets the live planners map, so it sees starts and stops as they happen.
        this.scheduler = new SpeakCompetitor(this.context, this.planners, new AgentBridge(this));
        this.worker.register();
        this.registerPrefListener();
    }


    /**
     * Scans running planners for one whose getAgentName matches, rather than looking up the map
     * key; returns the first match or null.
     */
    public AbstractSpeechAgent findPlanner(String name) {
        synchronized (this) {
            for (Map.Entry entry : (Set<Map.Entry>) planners.entrySet()) {
                if (((AbstractSpeechAgent) entry.getValue()).getAgentName().equals(name)) {
                    return (AbstractSpeechAgent) entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Every running planner is told which key changed. This iteration runs under this monitor.
     */
    private synchronized void notifyPlanners(String key) {
        Iterator it = this.planners.values().iterator();
        while (it.hasNext()) {
            ((AbstractSpeechAgent) it.next()).onText(key);
        }
    }

    /**
     * Resets and removes one running instance under the monitor; unknown names do nothing, and no
     * new order is published here.
     */
    private void stopPlanner(String name) {
        synchronized (this) {
            if (this.planners.containsKey(name)) {
                AbstractSpeechAgent planner = (AbstractSpeechAgent) this.planners.get(name);
                DebugLog.debugLog("PlannerManager", "stopPlanner(" + planner.getAgentName() + ")");
                planner.onReset();
                this.planners.remove(name);
            }
        }
    }

    /**
     * Stops every planner and unregisters the preference listener and tracker first. Quitting the
     * looper then discards any queued start messages before the timer is unregistered.
     */
    public void destroy() {
        stopAndUnregisterAll();
        Handler handler = this.messageHandler;
        if (handler != null) {
            handler.getLooper().quit();
        }
        this.worker.unregister();
    }

    private void onPrefKeyChanged(String prefKey) {
        DebugLog.debugLog("PlannerManager", "onSharedPreferenceChanged(" + prefKey + ")");
        // A key whose agreement value is 0 is ignored outright, before the pause flag is looked
        // at.
        if (consentStore.isAgreedFor(prefKey) == 0) {
            DebugLog.debugLog("PlannerManager", "onSharedPreferenceChanged NOT_AGREED:" + prefKey);
            return;
        }
        if (pauseReactions) {
            return;
        }
        // One preference key can map to several planner names; each is started if fully agreed or
        // stopped otherwise, and null entries are skipped.
        List<String> keys = consentStore.findKeysFor(prefKey);
        for (String key : keys) {
            if (key != null) {
                if (consentStore.isFullyAgreedFor(key)) {
                    sendStartMessage(key);
                } else {
                    stopPlanner(key);
                }
            }
        }
    }

    /**
     * The counter rises under the monitor before posting, so a waiter never sees zero while this
     * request is queued. Example: two names sent make the count 2, and the handler notifies only
     * after its second decrement brings it to 0.
     */
    private void sendStartMessage(String name) {
        synchronized (this) {
            startsInFlight++;
        }
        Message message = this.messageHandler.obtainMessage(1);
        message.obj = name;
        this.messageHandler.sendMessage(message);
    }

    /**
     * Kept as a field so the same listener object is passed to both register and unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = (prefs, key) -> onPrefKeyChanged(key);

    /**
     * Only stores collaborators and builds the job manager and timer; no thread or listener is
     * started until start.
     */
    public PlannerManager(Context cntx, LorroDorManager evt) {
        SystemServiceManager.setContext(cntx);
        this.context = cntx;
        this.consentStore = ConsentPreferenceManager.getInstance(cntx);
        this.eventSink = evt;
        this.tracker = new JobSchedulerManager();
        this.worker = new SpecialPriorityTimer(this.context, this);
    }

    /**
     * Also clears pauseReactions, so a later registration starts unpaused.
     */
    private synchronized void unregisterPrefListener() {
        if (this.prefListening) {
            this.prefListening = false;
            PreferenceManager.getDefaultSharedPreferences(this.context).unregisterOnSharedPreferenceChangeListener(this.prefListener);
        }
        this.pauseReactions = false;
    }

    /**
     * The preference listener goes first so no change during teardown can restart a planner.
     * Planners are then reset and removed with updating set, one publish follows outside the
     * monitor, and the tracker is unregistered last.
     */
    public void stopAndUnregisterAll() {
        synchronized (this) {
            unregisterPrefListener();
            this.updating = true;
            Iterator it = this.planners.values().iterator();
            while (it.hasNext()) {
                ((AbstractSpeechAgent) it.next()).onReset();
                it.remove();
            }
            this.updating = false;
        }
        publishState(false);
        this.tracker.unregister(this.context);
    }

    private synchronized void registerPrefListener() {
        if (!this.prefListening) {
            PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this.prefListener);
            this.prefListening = true;
        }
        this.pauseReactions = false;
    }

    /**
     * Registering a name again replaces its class; nothing is started here.
     */
    public void registerPlanner(String name, Class cls) {
        synchronized (this) {
            this.plannerClasses.put(name, cls);
        }
    }

    /**
     * A running instance is stopped before its class is dropped; unknown names return at once.
     */
    public void unregisterPlanner(String name) {
        if (!this.plannerClasses.containsKey(name)) {
            return;
        }
        stopPlanner(name);
        this.plannerClasses.remove(name);
    }

    /**
     * Values go into the bundle every planner received in start, then each running planner is told
     * the key through onText; setStringArray, setInt and removeValue follow the same two steps.
     */
    public void setString(String key, String value) {
        this.preferenceStore.getBundle().putString(key, value);
        notifyPlanners(key);
    }

    public void setStringArray(String key, String[] values) {
        this.preferenceStore.getBundle().putStringArray(key, values);
        notifyPlanners(key);
    }

    public void setInt(String key, int value) {
        this.preferenceStore.getBundle().putInt(key, value);
        notifyPlanners(key);
    }

    public void removeValue(String key) {
        this.preferenceStore.getBundle().remove(key);
        notifyPlanners(key);
    }

    /**
     * Only onPrefKeyChanged reads this flag, and both registerPrefListener and
     * unregisterPrefListener reset it to false.
     */
    public synchronized void setPauseReactions(boolean paused) {
        DebugLog.debugLog("PlannerManager", "setPausePreferenceReaction:" + paused);
        this.pauseReactions = paused;
    }

    /**
     * Builds an ordered name-to-priority map of running planners. INVISIBLE ones are skipped, and
     * expired ones are left out and recorded with error -4. Shuffling before a stable sort makes
     * planners that compare equal come out in a random order on each call; for example, two MIDDLE
     * planners with equal values and partial flags may swap between calls.
     */
    public Map getPriorities() {
        Map map;
        synchronized (this) {
            map = new LinkedHashMap();
            ArrayList<AbstractSpeechAgent> arrayList = new ArrayList();
            synchronized (this) {
                for (AbstractSpeechAgent planner : (Collection<AbstractSpeechAgent>) this.planners.values()) {
                    if (planner.getPriority() == SpeechPriority.INVISIBLE) {
                        continue;
                    }
                    long priorityTime = planner.getPriorityTime();
                    // A priority time of 0 or less means no expiry; otherwise the planner stays
                    // only while the time is now or later, so now minus 1000 ms drops it.
                    if (priorityTime <= 0 || priorityTime >= System.currentTimeMillis()) {
                        arrayList.add(planner);
                    } else {
                        setOutputError(planner.getAgentName(), -4);
                    }
                }
                Collections.shuffle(arrayList);
                Collections.sort(arrayList, planOrderComparator);
                for (AbstractSpeechAgent planner : arrayList) {
                    map.put(planner.getAgentName(), planner.getPriority());
                }
            }
        }
        return map;
    }

    private static final Comparator planOrderComparator =  (Comparator<AbstractSpeechAgent>) (p1, p2) -> comparePlanners(p1, p2);

    /**
     * Ranks higher priority values first. Within SPECIAL_HIGH, the smaller offset goes first;
     * within SPECIAL_LOW, the larger offset goes first. Next, a higher getPriorityValue goes
     * first, and a planner with partial speech allowed goes after one without. Full ties return 0.
     */
    private static int comparePlanners(AbstractSpeechAgent p1, AbstractSpeechAgent p2) {
        int value = p1.getPriority().getValue();
        int value2 = p2.getPriority().getValue();
        if (value != value2) {
            return value < value2 ? 1 : -1;
        }
        if (value == SpeechPriority.SPECIAL_HIGH.getValue()) {
            int offset = p1.getOffset();
            int offset2 = p2.getOffset();
            if (offset != offset2) {
                // Example: SPECIAL_HIGH offsets 1 and 3 give -1, so the planner at 1 sorts first;
                // an offset of 0 also sorts before any positive one.
                return offset > offset2 ? 1 : -1;
            }
        }
        if (value == SpeechPriority.SPECIAL_LOW.getValue()) {
            int offset3 = p1.getOffset();
            int offset4 = p2.getOffset();
            if (offset3 != offset4) {
                // Example: SPECIAL_LOW offsets 1 and 3 give 1, so the planner at 3 sorts first.
                return offset3 < offset4 ? 1 : -1;
            }
        }
        int priorityValue = p1.getPriorityValue();
        int priorityValue2 = p2.getPriorityValue();
        if (priorityValue != priorityValue2) {
            return priorityValue < priorityValue2 ? 1 : -1;
        }
        boolean zIsPartialAllowed = p1.isPartialAllowed();
        if (zIsPartialAllowed != p2.isPartialAllowed()) {
            return zIsPartialAllowed ? 1 : -1;
        }
        return 0;
    }

    /**
     * Finds the running agent whose name matches topic and the largest positive offset among all
     * running agents, then sets the offset outside the loop. Setting gives max plus one, but only
     * to an agent without a positive offset; clearing sets 0. Example: offsets {0, 2, 5} give an
     * unset topic 6, while a topic already at 2 keeps 2.
     */
    private void setSpecialPriorityInternal(String topic, boolean s) {
        AbstractSpeechAgent targetAgent = null;
        int maxOffset = 0;

        DebugLog.debugLog("PlannerManager", "setSpecialPriorityInternal(" + topic + ", " + s + ")");
        synchronized (this) {
            for (AbstractSpeechAgent agent : (Collection<AbstractSpeechAgent>) planners.values()) {
                if (agent.getAgentName().equals(topic)) {
                    targetAgent = agent;
                }
                int currentOffset = agent.getOffset();
                if (currentOffset > 0 && maxOffset < currentOffset) {
                    maxOffset = currentOffset;
                }
            }
        }

        if (targetAgent != null && (!s || targetAgent.getOffset() <= 0)) {
            if (s) {
                // 最大値+1
                maxOffset++;
                targetAgent.setOffset(maxOffset);
            } else {
                // 0
                targetAgent.setOffset(0);
            }
        }
    }

    /**
     * Tokens "speak" and "speak_interrupted" move to the front, dropping any earlier copy, and so
     * take the lock from the current holder. Any other token is appended once and waits its turn.
     * Membership uses TextHolder equality.
     */
    public synchronized void lockSpecialPriority(TextHolder token) {
        DebugLog.debugLog("PlannerManager", "lockSpecialPriority(" + token.getValue() + ")");
        if ("speak".equals(token.getValue()) || "speak_interrupted".equals(token.getValue())) {
            if (specialLocks.contains(token)) {
                specialLocks.remove(token);
            }
            specialLocks.add(0, token);
            return;
        }
        if (specialLocks.contains(token)) {
            return;
        }
        specialLocks.add(token);
    }

    /**
     * Removing the head token passes the lock to the next token in the list; unknown tokens are
     * ignored.
     */
    public synchronized void unlockSpecialPriority(TextHolder token) {
        DebugLog.debugLog("PlannerManager", "unlockSpecialPriority(" + token.getValue() + ")");
        if (!specialLocks.contains(token)) {
            return;
        }
        specialLocks.remove(token);
    }

    private boolean hasLock(TextHolder token) {
        DebugLog.debugLog("PlannerManager", new StringBuilder().append("hasLocked:").append(token.getValue()).append(", mSpecialLocks:").append(this.specialLocks.size() > 0 ? ((TextHolder)specialLocks.get(0)).getValue() : "empty").toString());
        // True only when the list is non-empty and the token equals the entry at index 0.
        if (specialLocks.isEmpty() || !((TextHolder)specialLocks.get(0)).equals(token)) {
            return false;
        }
        return true;
    }

    public synchronized void setSpecialPriority(TextHolder token, List topics, boolean s) {
        DebugLog.debugLog("PlannerManager", "setSpecialPriority(" + topics + ", " + s + ")");
        // Without the lock the call does nothing: no offsets change, no publish and no timer
        // start.
        if (!hasLock(token)) {
            return;
        }

        for (String topic : (List<String>) topics) {
            setSpecialPriorityInternal(topic, s);
        }

        // Publishes with special true, then starts the timer with the same topic list.
        publishState(true);
        this.worker.start(topics);
    }

    /**
     * Listeners are told only when the topic is currently ranked and its priority is SPECIAL_HIGH.
     * Because this goes through getPriorities, it can also record -4 errors for expired planners.
     */
    public synchronized void showPlannerInSpecialPriority(TextHolder token, String topic) {
        DebugLog.debugLog("PlannerManager", "showPlannerInSpecialPriority:" + token.getValue());
        if (!hasLock(token)) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) getPriorities().entrySet()) {
            if (((String) entry.getKey()).equals(topic)) {
                if (entry.getValue() == SpeechPriority.SPECIAL_HIGH) {
                    for (SpeechEventListener listener : (List<SpeechEventListener>) listeners) {
                        listener.onSpeechText((String) entry.getKey());
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Does not check the lock: every running planner's offset is reset to 0, all tokens are
     * dropped and the timer is cancelled, with no publish.
     */
    public synchronized void clearSpecialPriority(TextHolder token) {
        DebugLog.debugLog("PlannerManager", "clearSpecialPriority:" + token);
        for (AbstractSpeechAgent planner : (Collection<AbstractSpeechAgent>) this.planners.values()) {
            planner.setOffset(0);
        }
        this.specialLocks.clear();
        this.worker.cancel();
    }

    /**
     * Does nothing while updating is set. Otherwise it ranks the planners, saves the names ranked
     * MIDDLE or higher in rank order under "planner_oder", and passes the full map to a snapshot
     * of the listeners.
     */
    private void publishState(boolean special) {
        synchronized (this) {
            if (this.updating) {
                return;
            }
        }
        Map priorities = getPriorities();
        ArrayList arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) priorities.entrySet()) {
            if (((SpeechPriority) entry.getValue()).getValue() >= SpeechPriority.MIDDLE.getValue()) {
                arrayList.add((String) entry.getKey());
            }
        }
        AppPreferences.getInstance().putStringArray("planner_oder", (String[]) arrayList.toArray(new String[0]));
        List listenerSnapshot;
        synchronized (this) {
            listenerSnapshot = new ArrayList(this.listeners);
        }
        Iterator it = listenerSnapshot.iterator();
        while (it.hasNext()) {
            ((SpeechEventListener) it.next()).onSpeechResult(special, priorities);
        }
        // The map keeps rank order, so the first value is the top planner; the emptiness check
        // guards the index, and the flag is only ever set true here.
        if (!special && !priorities.isEmpty() && ((SpeechPriority) priorities.values().toArray()[0]).getValue() >= SpeechPriority.MIDDLE.getValue()) {
            AppPreferences.getInstance().putBoolean("key_oscillation_topic_exist", true);
        }
    }


    public synchronized void addListener(SpeechEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }



    /**
     * Under the monitor, posts a start request per name and blocks until the handler has processed
     * every outstanding request, including ones posted elsewhere. updating stays set meanwhile so
     * planner callbacks do not publish. It must not run on the planner thread, whose queue cannot
     * advance while it waits.
     */
    public void stopPlanners(List names) {
        synchronized (this) {
            updating = true;
            for (Object name : names) {
                sendStartMessage((String) name);
            }
            try {
                // wait() releases this monitor so the handler thread can enter its synchronized
                // block and create the planners. The one-second timeout rechecks the count in case
                // a notifyAll is missed.
                while (startsInFlight > 0)
                    wait(1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the method then carries on and clears updating
                // even if starts are still queued.
                e.printStackTrace();
            }
            updating = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("IsPartialMode", true);
            // The same Bundle carrying IsPartialMode true is sent to both the "Weather" and the
            // "GoogleTrend" targets.
            eventSink.sendEvent("Weather", "IsPartialMode", bundle);
            eventSink.sendEvent("GoogleTrend", "IsPartialMode", bundle);
        }
        publishState(false);
    }


    /**
     * Resets and removes every running planner with a single publish afterwards, leaving the
     * preference listener and tracker as they are.
     */
    public void clearPlanners() {
        synchronized (this) {
            updating = true;
            Iterator it = planners.values().iterator();
            while (it.hasNext()) {
                ((AbstractSpeechAgent) it.next()).onReset();
                it.remove();
            }
            updating = false;
        }
        publishState(false);
    }

    public void stopPlannersByName(List names) {
        synchronized (this) {
            updating = true;
            Iterator it = planners.values().iterator();
            while (it.hasNext()) {
                AbstractSpeechAgent agent = (AbstractSpeechAgent) it.next();
                // Matches the fully qualified class name of each instance, not its map key or
                // agent name.
                if (names.contains(agent.getClass().getName())) {
                    agent.onReset();
                    it.remove();
                }
            }
            updating = false;
        }
        publishState(false);
    }

    /**
     * Posts a start request for every registered name except RecommendPlanner's class name, then
     * waits for the handler as stopPlanners does. After one publish it re-registers the preference
     * listener, which also clears the pause flag, and the tracker.
     */
    public void stopAllPlanners() {
        synchronized (this) {
            updating = true;
            for (Object obj : plannerClasses.keySet()) {
                String name = (String) obj;
                if (!name.equals(RecommendPlanner.class.getName())) {
                    sendStartMessage(name);
                }
            }

            try {
                while (startsInFlight > 0)
                    wait(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updating = false;
        }
        publishState(false);
        registerPrefListener();
        tracker.register(context);
    }


    /**
     * Calls onFinish on the planner found by agent name; unknown names are ignored.
     */
    synchronized void resetPlanner(String name) {
        AbstractSpeechAgent agent = findPlanner(name);
        if (null != agent)
            agent.onFinish();
    }

    /**
     * Calls onCancel on every running planner; all of them stay in the map.
     */
    synchronized void resetPlanners() {
        Iterator it = planners.values().iterator();
        while (it.hasNext()) {
            ((AbstractSpeechAgent) it.next()).onCancel();
        }
    }

    /**
     * Collects running planners that share the given priority. If any of them has partial speech
     * disallowed, it returns with no change; otherwise it disallows partial speech on all of them
     * outside the monitor.
     */
    private void finishPlannersWithPriority(SpeechPriority priority) {
        List delPlanners = new ArrayList();
        synchronized (this) {
            for (AbstractSpeechAgent planner : (Collection<AbstractSpeechAgent>) this.planners.values()) {
                if (planner.getPriority() == priority) {
                    if (!planner.isPartialAllowed()) {
                        return;
                    }
                    delPlanners.add(planner);
                }
            }
        }

        Iterator it2 = delPlanners.iterator();
        while (it2.hasNext()) {
            AbstractSpeechAgent planner = (AbstractSpeechAgent) it2.next();
            planner.disallowPartialSpeech();
        }
    }

    /**
     * The first error for a name wins until a finalizing setOutputted clears the map.
     */
    public  synchronized void  setOutputError(String name, int error) {
        DebugLog.debugLog("PlannerManager", "setOutputError(" + name + ", " + error + ")");
        if (!outputErrors.containsKey(name)) {
            outputErrors.put(name, error);
        }
    }

    /**
     * A new topic takes the given type, and an already recorded topic is upgraded only to SPEAK,
     * so a later non-SPEAK type never replaces it. Example: topic "a" first seen with another type
     * and then with SPEAK ends up SPEAK.
     */
    public synchronized void setOutputted(OutputType type, List topics, boolean possibility) {
        DebugLog.debugLog("PlannerManager", "setOutputted(" + type + ", " + topics.toString() + ", " + possibility + ")");
        Iterator it = topics.iterator();
        while (it.hasNext()) {
            String topic = (String) it.next();
            if (outputted.containsKey(topic)) {
                if (type == OutputType.SPEAK) {
                    outputted.put(topic, type);
                }
            } else {
                outputted.put(topic, type);
            }
        }
        // When finalizing, each recorded topic's running planner gets partial speech allowed,
        // same-priority handling, onMessage with its type and a history row. Each recorded error
        // then reaches its planner through onProgress. Both maps are cleared and one publish
        // follows.
        if (possibility) {
            this.updating = true;
            Iterator it2 = this.outputted.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry = (Map.Entry) it2.next();
                AbstractSpeechAgent planner = findPlanner((String) entry.getKey());
                if (planner != null) {
                    DebugLog.debugLog("PlannerManager", "onSelected(" + ((String) entry.getKey()) + ", " + entry.getValue() + ")");
                    planner.allowPartialSpeech();
                    finishPlannersWithPriority(planner.getPriority());
                    planner.onMessage((OutputType) entry.getValue());
                    PlannerHistoryDao.insertHistory(this.context, (String) entry.getKey(), ((OutputType) entry.getValue()).name());
                }
            }
            Iterator it3 = this.outputErrors.entrySet().iterator();
            while (it3.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it3.next();
                AbstractSpeechAgent planner = findPlanner((String) entry2.getKey());
                if (planner != null) {
                    DebugLog.debugLog("PlannerManager", ((String) entry2.getKey()) + ".onOutputError(" + entry2.getValue() + ")");
                    planner.onProgress((Integer) entry2.getValue());
                }
            }
            this.updating = false;
            this.outputted.clear();
            this.outputErrors.clear();
            publishState(false);
        } else if (type == OutputType.SPEAK) {
            // Not finalizing and SPEAK: only the listed topics get SPEECH_DONE now, and the
            // recorded types wait for a later finalizing call.
            sendMessage(DialogueEvent.SPEECH_DONE, null, topics);
        }
    }

    public void sendMessage(DialogueEvent evt, String action, List names) {

        // A null list broadcasts to every running planner by agent name; each name is resolved
        // through findPlanner and unknown names are skipped.
        for (Object nameObj : names == null ? getPlannerNames() : names) {
            AbstractSpeechAgent agent = findPlanner((String)nameObj);
            if (null != agent)
                agent.onEvent(evt, action);
        }
    }

    /**
     * Returns a new list of the pending topics in queue order.
     */
    public List getPendingList() {
        ArrayList names = new ArrayList();
        Iterator iter = pendingPlanners.iterator();
        while (iter.hasNext()) {
            names.add((String) iter.next());
        }
        return names;
    }

    public boolean hasPending() {
        return !pendingPlanners.isEmpty();
    }

    /**
     * Collects agent names, which may differ from the map keys used by getPlanner.
     */
    public List getPlannerNames() {
        List res = new ArrayList();
        synchronized (this) {
            Iterator it = planners.values().iterator();
            while (it.hasNext()) {
                AbstractSpeechAgent agent = (AbstractSpeechAgent) it.next();
                res.add(agent.getAgentName());
            }
        }
        return res;
    }

    /**
     * Looks up by map key, the name the planner was started under, unlike findPlanner, which
     * matches agent names.
     */
    public AbstractSpeechAgent getPlanner(String name) {
        if (!planners.containsKey(name))
            return null;
        return (AbstractSpeechAgent) planners.get(name);
    }

    private final Comparator<Map.Entry> entryComparator = (entry1, entry2) -> compareEntries(entry1, entry2);
    /**
     * Sorts higher priority first, then a higher priority value when both planners are still
     * running, then by key. Distinct keys therefore never compare equal, which gives dump a fixed
     * order.
     */
    private int compareEntries(Map.Entry entry1, Map.Entry entry2) {
        int value = ((SpeechPriority) entry1.getValue()).getValue();
        int value2 = ((SpeechPriority) entry2.getValue()).getValue();
        if (value != value2) {
            return value < value2 ? 1 : -1;
        }
        AbstractSpeechAgent planner = getPlanner((String) entry1.getKey());
        AbstractSpeechAgent planner2 = getPlanner((String) entry2.getKey());
        if (planner != null && planner2 != null) {
            int priorityValue = planner.getPriorityValue();
            int priorityValue2 = planner2.getPriorityValue();
            if (priorityValue < priorityValue2) {
                return 1;
            }
            if (priorityValue > priorityValue2) {
                return -1;
            }
        }
        return ((String) entry1.getKey()).compareTo((String) entry2.getKey());
    }

    /**
     * Builds a text report: running planners in entryComparator order with agent name, priority
     * and priority value, then registered names with no instance, each followed by a fixed marker
     * line. Data is gathered under the monitor and formatted after it is released, so a planner
     * gone by then shows its key and "-".
     */
    public String dump() {
        Map map = new HashMap();
        List list = new ArrayList();
        synchronized (this) {
            for (String name : (Set<String>) plannerClasses.keySet()) {
                if (planners.containsKey(name)) {
                    map.put(name, ((AbstractSpeechAgent) planners.get(name)).getPriority());
                } else {
                    list.add(name);
                }
            }
        }

        List sorted = new ArrayList(map.entrySet());
        Collections.sort(sorted, entryComparator);
        StringBuilder builder = new StringBuilder();
        for (Object obj : sorted) {
            Map.Entry entry = (Map.Entry) obj;
            String entryKey = (String) entry.getKey();
            String objStr = "-";
            AbstractSpeechAgent plannerObj = getPlanner((String) entry.getKey());
            if (plannerObj != null) {
                entryKey = plannerObj.getAgentName();
                objStr = String.valueOf(plannerObj.getPriorityValue());
            }
            builder.append(entryKey);
            builder.append("\n");
            builder.append("    ");
            builder.append(entry.getValue());
            builder.append("(");
            builder.append(objStr);
            builder.append(")\n");
        }
        for (String str : (List<String>) list) {
            builder.append(str);
            builder.append("\n");
            builder.append("    無効\n");
        }

        return builder.toString();
    }

    /**
     * Reports registration only; a registered name may have no running instance.
     */
    public boolean isRegistered(String name) {
        return plannerClasses.containsKey(name);
    }

}
