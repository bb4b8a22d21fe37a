/*
 * Runs one request to the ValvoRio voice service on its own thread and reports the display text it
 * yields through DisplayCallback. run holds the object's monitor, connects, registers itself as
 * listener, sends the message and waits. The wait releases the monitor, so onFeedback,
 * synchronized on the same object, can record display text from extra events and mark the stop
 * event. After the stop or a timeout, run passes the last captured text, possibly null, to the
 * callback, then unregisters and clears the pending request.
 */
package app.speech;

import android.os.Bundle;

import app.talbevo.Json;
import app.util.DebugLog;
import valvorio.ValvoRioManager;

public class VoiceDisplayThread extends Thread
        implements ValvoRioManager.FeedbackListener {

    /**
     * READY outside a run, REQUEST while the message is out, RECEIVE once the stop feedback
     * arrives.
     */
    private enum DisplayState {
        STATE_READY,
        STATE_REQUEST,
        STATE_RECEIVE
    }

    public interface DisplayCallback {
        public void onDisplayText(String resultText);
    }

    private ValvoRioManager valvoRio = null;
    private DisplayCallback callback = null;
    private DisplayState state = null;
    private String text = null;
    private Json message = null;

    public VoiceDisplayThread(Json messageJson, DisplayCallback getCallback) {
        super("ValvoRioDisplayThread");

        message = messageJson;
        callback = getCallback;
        state = DisplayState.STATE_READY;
    }

    /**
     * Null, empty and control values starting with a prefix such as "sound=" or "layout=" are
     * rejected, so only plain text can become the result.
     */
    private boolean isDisplayText(String extraval) {
        if (extraval == null || extraval.equals("")) {
            return false;
        } // null is not display text.

        // not accept for control pamameter
        if (extraval.startsWith("id="))        return false;
        if (extraval.startsWith("play="))      return false;
        if (extraval.startsWith("sound="))     return false;
        if (extraval.startsWith("animation=")) return false;
        if (extraval.startsWith("effect="))    return false;
        if (extraval.startsWith("background=")) return false;
        if (extraval.startsWith("icon="))      return false;
        if (extraval.startsWith("shade="))     return false;
        if (extraval.startsWith("layout="))    return false;

        return true;
    }

    private boolean isReady() {
        if (valvoRio == null) {
            DebugLog.logError("ValvoRioDisplayThread",
                "voice pf object is not aquired");
            return false;
        }
        if (message == null) {
            DebugLog.logError("ValvoRioDisplayThread",
                "message is null");
            return false;
        }
        return true;
    }

    private void waitForState(DisplayState newState, long timeout)
            throws InterruptedException {
        // The limit is checked only between waits of at most 3 s that notifyAll cuts short, so a
        // 10000 ms timeout with no notification returns after about 12 s (checks at 0, 3, 6, 9 and
        // 12 s). The caller must hold the monitor, as wait requires.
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
        DebugLog.debugLog("ValvoRioDisplayThread",
            "onSpeechStateChanged(" + type + ")");

        switch (type) {
        case 1: /* speech_complete */
            String hasnext = json.getString("has_next");
            // The session is flushed unless has_next is "true"; a missing value counts as not
            // true.
            if ("true".equals(hasnext) == false) {
                valvoRio.flushSession();
            }
            break;
        case 2: /* stop */
            // This is the event run waits for; notifyAll wakes its wait.
            state = DisplayState.STATE_RECEIVE;
            notifyAll();
            break;
        case 97: /* extra */
            String extra = bundle.getString("extra");
            DebugLog.debugLog("ValvoRioDisplayThread",
                "onSpeechStateChanged(Extra) " + text);
            if (isDisplayText(extra) == true) {
                // Each accepted extra replaces the previous one, so the last display text before
                // stop wins; "%n" becomes a line break, e.g. "Hi%nthere" gives two lines.
                text = extra.replaceAll("%n", "\n");
            }
            break;
        default:
            break;
        }

        return;
    }

	@Override
	public void run() {
        // Holding the monitor for the whole run means feedback is handled only while run is inside
        // wait or after it leaves this block.
        synchronized(this) {
            DebugLog.debugLog("ValvoRioDisplayThread", "run() thread start.");

            /* acquire voice pf. */
            valvoRio = ValvoRioManager.getInstance();
            if (isReady() == false) {
                // The callback is still answered, with null, when the service or message is
                // missing; a failed connection below does the same.
                if (callback != null) {
                    callback.onDisplayText(null);
                }
                return;
            }

            /* create voice pf connection. */
            valvoRio.connect(this);
            if (valvoRio.isConnected() == false) {
                DebugLog.logError("ValvoRioDisplayThread",
                    "voice pf connection fail");

                valvoRio = null;
                if (callback != null) {
                    callback.onDisplayText(null);
                }
                return;
            }

            /* ready */
            valvoRio.registerListener(this);

            try {
                state = DisplayState.STATE_REQUEST;
                DebugLog.debugLog("ValvoRioDisplayThread", "run() sendSpeechParam");

                valvoRio.setListening(false);

                /* send speech parameter */
                valvoRio.sendSpeechParam(message);

                /* wait for completed */
                waitForState(DisplayState.STATE_RECEIVE, 10000);

            } catch(InterruptedException e) {
                // The flush asks the service to end the request; run then waits up to another 10 s
                // for the stop event before reporting whatever text it has.
                DebugLog.debugLog(
                    "ValvoRioDisplayThread", "run() interrupt");

                /* interrupt request and wait for stopped. */
                valvoRio.flushSession();

                try {
                    waitForState(DisplayState.STATE_RECEIVE, 10000);
                } catch(InterruptedException ee) {
                    DebugLog.debugLog("ValvoRioDisplayThread",
                        "run() interrupt in request stop");
                }
            }

            DebugLog.debugLog("ValvoRioDisplayThread",
                "run() complete get display text. " + message + ", " + text);

            // After a timeout the text is whatever extra arrived so far, or null if none did.
            if (callback != null) {
                callback.onDisplayText(text);
            }

            /* un-ready */
            valvoRio.unregisterListener(this);

            valvoRio.clearPendingRequest();

            // Release the manager only after the listener is removed, since feedback uses valvoRio.
            state = DisplayState.STATE_READY;
            valvoRio = null;
        }
    }
}
