package valvorio;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.speak.model.SpeakCountItem;
import app.talbevo.Json;
import app.util.DebugLog;

/**
 * Stand-in for the client of the voice platform (voice PF) that the maker's phones run as a
 * system daemon. That daemon is part of the device and is not rebuilt here: isSupported and
 * isInstalled report that no voice PF is present, so connect leaves the manager unconnected and
 * callers take their paths for phones without it. The manager's own bookkeeping is real: the
 * thread locks go through ThreadManager, and the HVML files, parameters, options and feedback
 * listeners are kept.
 */
public class ValvoRioManager {
    private static final String TAG = "ValvoRioManager";
    private static ValvoRioManager instance;

    /**
     * Told each feedback of the voice PF: 1 speech complete, 2 stop, 97 extra text.
     */
    public interface FeedbackListener {
        void onFeedback(int type, Bundle bundle, Json json);
    }

    private final ThreadManager threadManager = new ThreadManager();
    private final List<FeedbackListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> hvmlFiles = new HashSet<>();
    private final Set<String> pendingHvmlFiles = new HashSet<>();
    private final Map<String, Object> params = new HashMap<>();
    private final Set<Object> connections = new HashSet<>();
    private boolean connected = false;
    private boolean listening = true;

    public static synchronized ValvoRioManager getInstance() {
        if (instance == null) {
            instance = new ValvoRioManager();
        }
        return instance;
    }

    /** Whether this device has the voice PF. */
    public static boolean isSupported() {
        return false;
    }

    public boolean isInstalled(Context context) {
        return isSupported();
    }

    /** Ready once no HVML registration is waiting for the voice PF. */
    public synchronized boolean isReady() {
        return this.pendingHvmlFiles.isEmpty();
    }

    // Connection

    public synchronized void connect(FeedbackListener listener) {
        this.connected = isSupported();
        DebugLog.debugLog(TAG, "connect " + this.connected);
    }

    public synchronized void connect(Context context, Object owner) {
        this.connections.add(owner);
        connect(null);
    }

    public synchronized void disconnect(Object owner) {
        this.connections.remove(owner);
        if (this.connections.isEmpty()) {
            this.connected = false;
        }
    }

    /** Drops the connection and the registered HVML files of the client, then connects again. */
    public synchronized void reconnect(String client) {
        DebugLog.debugLog(TAG, "reconnect " + client);
        this.hvmlFiles.clear();
        this.pendingHvmlFiles.clear();
        this.connected = false;
        connect(null);
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    /** Returns at once when not installed: there is nothing to wait for. */
    public void waitForConnection() {
        DebugLog.debugLog(TAG, "waitForConnection " + isConnected());
    }

    // Feedback listeners

    public void registerListener(FeedbackListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void unregisterListener(FeedbackListener listener) {
        this.listeners.remove(listener);
    }

    // Speech session

    public synchronized void setListening(boolean listening) {
        this.listening = listening;
    }

    /**
     * Without a connection nothing is spoken, so the listeners are told at once that the session
     * stopped.
     */
    public void sendSpeechParam(Json param) {
        if (!isConnected()) {
            notifyFeedback(2, new Bundle(), param);
        }
    }

    public void flushSession() {
        notifyFeedback(2, new Bundle(), null);
    }

    public synchronized void clearPendingRequest() {
        this.params.remove("DisplayOnly");
    }

    private void notifyFeedback(int type, Bundle bundle, Json json) {
        for (FeedbackListener listener : this.listeners) {
            listener.onFeedback(type, bundle, json);
        }
    }

    // Parameters and options

    public synchronized void setParam(String key, String value) {
        this.params.put(key, value);
    }

    public synchronized void setParamString(String key, String value) {
        this.params.put(key, value);
    }

    public synchronized void setOptionFlag(String key, boolean value) {
        this.params.put(key, value);
    }

    /**
     * Asks the voice PF for the given speak units, as a dry run when dryRun is true. Without a
     * connection the request ends with a stop.
     */
    public void setOption(String speakUnits, boolean dryRun) {
        DebugLog.debugLog(TAG, "setOption " + speakUnits + " dryRun:" + dryRun);
        if (!isConnected()) {
            notifyFeedback(2, new Bundle(), null);
        }
    }

    // HVML scenario files

    public synchronized void registerHvml(String path) {
        this.hvmlFiles.add(path);
        if (isConnected()) {
            this.pendingHvmlFiles.add(path);
        }
    }

    public synchronized void unregisterHvmlFile(String path) {
        this.hvmlFiles.remove(path);
        this.pendingHvmlFiles.remove(path);
    }

    /** True when no HVML registration is still waiting for the voice PF. */
    public synchronized boolean isHvmlRegistryEmpty() {
        return this.pendingHvmlFiles.isEmpty();
    }

    // Thread locks: display (dry run), speak and backup

    public boolean isThreadUnregistered(Thread thread) {
        return this.threadManager.acquireDisplay(thread);
    }

    public void unregisterThread(Thread thread) {
        this.threadManager.releaseDisplay(thread);
    }

    public boolean isThreadPinned(Thread thread) {
        return this.threadManager.acquireSpeak(thread);
    }

    public void pinThread(Thread thread) {
        this.threadManager.releaseSpeak(thread);
    }

    public boolean isThreadRegistered(Thread thread) {
        return this.threadManager.acquireBackup(thread);
    }

    public void registerThread(Thread thread) {
        this.threadManager.releaseBackup(thread);
    }

    /** Whether the thread that took the last lock is still running. */
    public boolean isSpeaking() {
        return this.threadManager.isSpeaking();
    }

    // Logs and counts kept by the voice PF

    /** The voice PF's status code; -1 while not connected. */
    public int getVoiceStatus() {
        return isConnected() ? 0 : -1;
    }

    public void sendTtsLog(long startTime, long endTime, String text, int state) {
        DebugLog.debugLog(TAG, "sendTtsLog " + startTime + "-" + endTime + " state:" + state + " " + text);
    }

    /** The voice log files that the voice PF has written; none without it. */
    public ArrayList<String> collectLogFiles() {
        return new ArrayList<>();
    }

    /** Hands speak counts to the voice PF; returns the count sent, or -1 when not connected. */
    public int sendList(List<SpeakCountItem> items) {
        return isConnected() ? items.size() : -1;
    }
}
