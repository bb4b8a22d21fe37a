/*
 * Runs one dry-run check of a speak unit against the ValvoRio voice service on its own thread and
 * hands the resulting JSON, or null, to a DryRunCallback set with setCallback. run sets the
 * DisplayOnly parameter, connects, registers itself as listener, starts the check with setOption
 * and waits on the monitor. onFeedback, synchronized on the same object, stores the dry-run reply
 * when it carries speech or an extra value and marks the check done; stop and type 100 events also
 * end the wait, leaving the result null. After reporting, run unregisters, clears the pending
 * request and resets the state to INIT.
 */
package app.speech;

import android.os.Bundle;

import app.talbevo.Json;
import app.util.DebugLog;
import valvorio.ValvoRioManager;

import java.util.List;

public class VoiceDryRunThread extends Thread
        implements ValvoRioManager.FeedbackListener {

    /**
     * INIT outside a run, CHECKING after the request is sent, CHECKED once a reply, stop or type
     * 100 event arrives.
     */
    private enum DryRunState {
        DRYRUN_STATE_INIT,
        DRYRUN_STATE_CHECKING,
        DRYRUN_STATE_CHECKED
    }

    public interface DryRunCallback {
        public void onResult(Json result);
    }

    private final String speakUnits;
    private final boolean displayOnly;
    private ValvoRioManager valvoRio = null;
    private DryRunCallback callback = null;
    private DryRunState state = null;
    /**
     * Stays null unless a dry-run reply qualifies, and is what the callback receives.
     */
    private Json result = null;

    public VoiceDryRunThread(String speakUnit, boolean doesDisplayOnly) {
        super("DryRunThread");

        speakUnits = speakUnit;
        displayOnly = doesDisplayOnly;
        state = DryRunState.DRYRUN_STATE_INIT;
    }

    private boolean isReady() {
        if (valvoRio == null) {
            DebugLog.logError("ValvoRioDryrunThread",
                "voice pf object is not aquired");
            return false;
        }
        // A null or empty speak unit fails before any parameter is set or connection made.
        if (speakUnits == null || speakUnits.isEmpty() == true) {
            DebugLog.logError("ValvoRioDryrunThread",
                "SpeakUnitList is null or empty");
            return false;
        }
        return true;
    }

    private void waitForState(DryRunState newState, long timeout)
            throws InterruptedException {
        // Waits last at most 3 s each and the limit is checked only between them, so the 1500 ms
        // timeout used after an interrupt can stretch to about 3 s when no notification comes.
        long timeLimit = System.currentTimeMillis() + timeout;
        while (state != newState) {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= timeLimit) {
                break;
            }

            wait(3000);
        }
    }

    @Override
    public synchronized void onFeedback(int type, Bundle bundle,
        Json json) {
        DebugLog.debugLog("ValvoRioDryrunThread",
            "onSpeechStateChanged(" + type + ")");

        switch (type) {
        case 10: /* dry-run */
            // A url of the literal text "null" means the reply is not kept, but the state still
            // moves to CHECKED below so run stops waiting.
            if ("null".equals(json.getString("url"))) {
                /* nothing */
            } else {
                List<Json> actions = json.getObjectList("actions");
                // Only the first action is inspected: it qualifies if its speech is non-empty or,
                // failing that, its extra_val is, and then the whole reply is kept, not just the
                // action.
                if (actions != null && actions.size() >= 1) {
                    /* save result */
                    Json action = actions.get(0);

                    String s = action.getString("speech");
                    if (s != null && s.isEmpty() == false) {
                        result = json;
                        DebugLog.debugLog("ValvoRioDryrunThread",
                            "onSpeechStateChanged(" + type +") " + 
                            "id=" + result.getInt("eventId") + ", " +
                            "extra=" + result.getStringList("extra_vals") + ", " +
                            "index=" + result.getStringList("indexs"));
                    } else {
                        String ev = action.getString("extra_val");
                        if (ev != null && ev.isEmpty() == false) {
                            result = json;
                            DebugLog.debugLog("ValvoRioDryrunThread",
                                "onSpeechStateChanged(" + type +") " + 
                                "id=" + result.getInt("eventId") + ", " +
                                "extra=" + result.getStringList("extra_vals") + ", " +
                                "index=" + result.getStringList("indexs"));
                        }
                    }
                }
            }

            state = DryRunState.DRYRUN_STATE_CHECKED;
            notifyAll();
            break;
        case 2: /* stop */
        // Stop and type 100 end the check without setting result.
        case 100:
            state = DryRunState.DRYRUN_STATE_CHECKED;
            notifyAll();
            break;
        default:
            break;
        }

        return;
    }

    /**
     * Shares the monitor with run, so a call made while run is between waits blocks until run
     * waits or finishes; a callback set after run has reported is never used.
     */
    public synchronized void setCallback(DryRunCallback callback) {
      this.callback = callback;
    }

	@Override
	public void run() {
        synchronized(this) {
            DebugLog.debugLog("ValvoRioDryrunThread",
                "run() thread start. " + speakUnits);

            long builtInStart = System.currentTimeMillis();

            /* acquire voice pf. */
            valvoRio = ValvoRioManager.getInstance();
            if (isReady() == false) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }

            // "true" is sent only when display-only was requested and the unit is not
            // SettingDeleteData: ("Greeting", true) sends "true", while ("SettingDeleteData",
            // true) and any unit with false send "false".
            String displayVal = "false";
            if (displayOnly == true) {
                displayVal = "true";
                if (speakUnits.equals("SettingDeleteData")) {
                    displayVal = "false";
                    valvoRio.setParamString("DisplayOnly", "false");
                }
            }
            DebugLog.debugLog("ValvoRioDryrunThread", "setDisplayOnly " + displayVal);
            valvoRio.setParamString("DisplayOnly", displayVal);

            /* connect voice pf service. */
            valvoRio.connect(null);

            // connect is given no listener; this object registers itself only after the connection
            // is confirmed.
            if (valvoRio.isConnected() == false) {
                DebugLog.logError("ValvoRioDryrunThread",
                    "voice pf connection fail");

                valvoRio = null;
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }

            /* ready. */
            valvoRio.registerListener(this);

            try {
                state = DryRunState.DRYRUN_STATE_CHECKING;
                DebugLog.debugLog("ValvoRioDryrunThread", "run() accost: " + speakUnits);

                /* start dry-run */
                valvoRio.setOption(speakUnits, true);

                /* wait for completed */
                waitForState(DryRunState.DRYRUN_STATE_CHECKED, 10000);

            } catch(InterruptedException e) {
                DebugLog.debugLog("ValvoRioDryrunThread", "run() interrupt");

                /* interrupt request and wait for stopped. */
                valvoRio.flushSession();

                try {
                    // After an interrupt the flush gets only 1.5 s to produce a stop or reply
                    // before the result, possibly null, is reported.
                    waitForState(DryRunState.DRYRUN_STATE_CHECKED, 1500);
                } catch(InterruptedException ee) {
                    DebugLog.debugLog("ValvoRioDryrunThread",
                        "run() interrupt in request stop");
                }
            }

            // The measured time starts at thread start, so it includes connecting and parameter
            // setup; it is logged only when debug logging is on.
            if (DebugLog.isEnabled() == true) {
                DebugLog.debugLog("ValvoRioDryrunThread", "run() complete dry-run. " + result);
                long builtInEnd = System.currentTimeMillis();
                DebugLog.debugLog("ValvoRioDryrunThread", "run() proc time " + (builtInEnd - builtInStart) + " [msec]");
            }

            if (callback != null) {
                callback.onResult(result);
            }

            /* un-ready */
            valvoRio.unregisterListener(this);

            valvoRio.clearPendingRequest();

            // The state returns to INIT and the manager reference is dropped only after the
            // listener is removed.
            state = DryRunState.DRYRUN_STATE_INIT;
            valvoRio = null;
        }
    }
}
