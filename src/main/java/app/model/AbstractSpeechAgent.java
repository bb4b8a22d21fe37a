/*
 * Base state for a speech agent that a planner ranks: a priority level, a numeric priority value,
 * a signed offset and an optional priority time. A callback, a session and a preference bundle are
 * injected through setters. Level changes go through setPriorityInternal, which notifies the
 * callback only when the level really changes, and getPriority lets a nonzero offset override the
 * level. Status codes reach the callback as 1 for a speak candidate, 2 and 3 for success and
 * failure, and 4 for a keyword. Session hooks register, score and remove the agent in its
 * SpeakCompetitor.
 */
package app.model;

import app.device2.LorroDorManager;

import android.content.Context;

public abstract class AbstractSpeechAgent {

    private Context appContext;

    private PlannerCallback callback;

    private LorroDorManager dispatcher;

    private JobSchedulerManager jobManager;

    /**
     * getPriority reports this level only while the offset is zero.
     */
    private SpeechPriority priority = SpeechPriority.INVISIBLE;

    /**
     * A positive offset forces SPECIAL_HIGH, a negative one forces SPECIAL_LOW, and zero leaves
     * priority in charge.
     */
    private int priorityOffset = 0;

    /**
     * This is the default priority value, and setPriority and setPriorityAndTime restore it.
     */
    private int priorityValue = 50;

    /**
     * Loaded from the IsPartialOn preference; it is separate from partialSpeechAllowed, which
     * subclasses set directly.
     */
    private boolean partialOn = false;

    private boolean partialSpeechAllowed = false;

    private BundleHolder preferenceStore;

    /**
     * -1 means no time. Every priority change clears it, and only the two timed setters set it
     * again.
     */
    private long priorityTime = -1L;

    private SpeakCompetitor session;

    /**
     * Clears the time first, even when the level is unchanged. Example: going from INVISIBLE to
     * INVISIBLE resets the time to -1 and returns without notifying the callback.
     */
    private void setPriorityInternal(SpeechPriority priority) {
        this.priorityTime = -1L;
        if (this.priority.equals(priority)) {
            return;
        }

        this.priority = priority;

        if (this.callback != null) {
            this.callback.onPlannerEvent(this, priority);
        }
    }

    protected void setCallback(PlannerCallback callback) {
        this.callback = callback;
    }

    protected void allowPartialSpeech() {
        this.partialSpeechAllowed = true;
    }

    public void setPreferenceStore(BundleHolder preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    protected void disallowPartialSpeech() {
        this.partialSpeechAllowed = false;
    }

    protected void setJobManager(JobSchedulerManager jobManager) {
        this.jobManager = jobManager;
    }

    public void setPriority(SpeechPriority priority) {
        this.priorityValue = 50;
        setPriorityInternal(priority);
    }

    public void setPriorityWithValue(SpeechPriority priority, int value) {
        this.priorityValue = value;
        setPriorityInternal(priority);
    }

    /**
     * The time is stored after setPriorityInternal because that call resets it to -1, and the
     * other order would lose it. The offset argument goes into priorityValue, not priorityOffset.
     */
    public void setPriorityWithTime(SpeechPriority priority, int offset, long timestamp) {
        this.priorityValue = offset;
        setPriorityInternal(priority);
        this.priorityTime = timestamp;
    }

    public void setPriorityAndTime(SpeechPriority priority, long timestamp) {
        this.priorityValue = 50;
        setPriorityInternal(priority);
        this.priorityTime = timestamp;
    }

    protected void setSession(SpeakCompetitor session) {
        this.session = session;
    }

    public void setOffset(int offset) {
        this.priorityOffset = offset;
    }

    protected boolean isPartialAllowed() {
        return this.partialSpeechAllowed;
    }

    public void notifySession() {
        SpeakCompetitor session = this.session;
        if (session != null) {
            session.removeFromAll(this);
        }
    }

    /**
     * Needs setPreferenceStore to have run first. Only a stored value of 1 turns this on, and a
     * missing key reads as 0.
     */
    protected void loadPartialOn() {
        this.partialOn = getPreferenceStore().getInt("IsPartialOn", 0) == 1;
    }

    public Context getAppContext() {
        return this.appContext;
    }

    protected LorroDorManager getDispatcher() {
        return this.dispatcher;
    }

    public long getPriorityTime() {
        return this.priorityTime;
    }

    public abstract String getAgentName();

    protected BundleHolder getPreferenceStore() {
        return this.preferenceStore;
    }

    protected JobSchedulerManager getJobManager() {
        return this.jobManager;
    }

    /**
     * Example: offset 3 gives SPECIAL_HIGH and offset -1 gives SPECIAL_LOW, whatever level
     * priority holds.
     */
    public SpeechPriority getPriority() {
        if (this.priorityOffset > 0) {
            return SpeechPriority.SPECIAL_HIGH;
        } else if (this.priorityOffset < 0) {
            return SpeechPriority.SPECIAL_LOW;
        }
        return this.priority;
    }

    public String getExtra() {
        return null;
    }

    public int getOffset() {
        return this.priorityOffset;
    }

    public int getPriorityValue() {
        return this.priorityValue;
    }

    public boolean isPartialOn() {
        return this.partialOn;
    }

    public void notifyKeyword() {
        PlannerCallback plannerCallback = this.callback;
        if (plannerCallback != null) {
            plannerCallback.onStatus(getAgentName(), 4);
        }
    }

    public void notifySpeakCandidate() {
        PlannerCallback plannerCallback = this.callback;
        if (plannerCallback != null) {
            plannerCallback.onStatus(getAgentName(), 1);
        }
    }

    /**
     * A score is submitted only for an event this agent is registered for in its session.
     */
    public void onSessionEvent(int event, int status) {
        SpeakCompetitor session = this.session;
        if (session != null && session.isRegistered(this, event)) {
            this.session.submitScore(this, event, status);
        }
    }

    /**
     * Without a callback, nothing is reported.
     */
    public void onResult(boolean isSuccess) {
        if (this.callback != null) {
            int code;
            if (isSuccess) {
                code = 2;
            } else {
                code = 3;
            }
            this.callback.onStatus(getAgentName(), code);
        }
    }

    public void onResume() {
        loadPartialOn();
    }

    /**
     * Goes through setPriority, so priorityValue returns to its default and the priority time is
     * cleared.
     */
    public void onReset() {
        setPriority(SpeechPriority.INVISIBLE);
    }

    public void onExtra(String key, Object value) {
    }

    public void onEvent(DialogueEvent event, String key) {
    }

    public void onCancel() {
    }

    public void onFinish() {
    }

    /** Speaking is paused; a planner may hold back its selection until onResumeSpeak. */
    public void onPauseSpeak() {
    }

    public void onResumeSpeak() {
    }

    public void onProgress(int progress) {
    }

    /**
     * The partial preference is read again on each text as well as on resume.
     */
    public void onText(String script) {
        loadPartialOn();
    }

    public void onMessage(OutputType listener) {
    }

    /**
     * Registers again in the session, if there is one, with the new value.
     */
    public void onPriorityChanged(int newPriorityValue) {
        SpeakCompetitor session = this.session;
        if (session != null) {
            session.register(this, newPriorityValue);
        }
    }

    /**
     * Forwards the key and value to the callback, tagged with this agent's name.
     */
    public void notifyExtra(String key, Object value) {
        PlannerCallback plannerCallback = this.callback;
        if (plannerCallback != null) {
            plannerCallback.onMessage(getAgentName(), key, value);
        }
    }

    protected void setAppContext(Context context) {
        this.appContext = context;
    }

    protected void setDispatcher(LorroDorManager dispatcher) {
        this.dispatcher = dispatcher;
    }
}
