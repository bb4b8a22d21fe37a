/*
 * Serves scenarios backed by HVML files. updateScenario registers a file with the ValvoRioManager
 * singleton and indexes it by the word of its first accost element. loadScenarioAt looks that word
 * up, starts a VoiceDryRunThread and blocks until the thread reports through onResult or a
 * deadline passes. The result is a command-type ScenarioResult, paired with the CharExpression
 * named by the parameter given to updateScenario. The public methods synchronize on the manager,
 * and the dry-run handshake uses a separate lock object so onResult can run during the wait.
 */
package app.speech;

import app.collector.DataCollector;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.talbevo.Json;
import app.util.DebugLog;
import lanlaro.LanlaRo;
import valvorio.ValvoRioManager;

class HvmlScenarioManager implements IScenarioManager, VoiceDryRunThread.DryRunCallback {
    private ExpressionManager expressionManager;
    private final String dataDir;
    private boolean scenarioReady;
    /**
     * This monitor is separate from the manager's own, so onResult never needs the manager monitor
     * that loadScenarioAt holds while it waits.
     */
    private final Object lock = new Object();
    private DataCollector collector;
    /**
     * Maps an accost word to its HvmlEntry. A later file with the same word replaces the earlier
     * entry.
     */
    private Map scenarios = new HashMap();
    /**
     * Set by onResult and reset to null before each dry run. If it is still null after the wait,
     * no result arrived in time.
     */
    private Json pendingResult;
    private VoiceDryRunThread scenarioThread;

    /**
     * Holds the accost word, the full path under the data directory, and the name given to
     * updateScenario, which later selects the CharExpression.
     */
    static class HvmlEntry {
        private String category;
        private String name;
        private String path;

        HvmlEntry(String category, String path, String name) {
            this.category = category;
            this.path = path;
            this.name = name;
        }

        String getName() {
            return this.name;
        }

        String getCategory() {
            return this.category;
        }

        String getPath() {
            return this.path;
        }
    }

    HvmlScenarioManager(Context context, DataCollector collector) {
        this.dataDir = context.getApplicationInfo().dataDir + "/";
        this.expressionManager = new ExpressionManager();
        this.collector = collector;
    }

    // Returns the "word" of the first accost element, "NO_CATEGORY" if there is none, or null on error.
    private String readCategory(String path) {
        XmlPullParser newPullParser = Xml.newPullParser();
        BufferedReader bufferedReader;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // A failure while opening or attaching the file returns before the scanning block, so
            // the finally below only closes readers that were created.
            newPullParser.setInput(bufferedReader);
        } catch (XmlPullParserException e) {
            DebugLog.logError("HvmlScenarioManager", "hvml parser error:" + e);
            return null;
        } catch (FileNotFoundException e3) {
            DebugLog.logError("HvmlScenarioManager", "hvml parser error:" + e3);
            return null;
        } catch (UnsupportedEncodingException e4) {
            DebugLog.logError("HvmlScenarioManager", "hvml parser error:" + e4);
            return null;
        }
        try {
            int eventType = newPullParser.getEventType();
            // The whole file is scanned before NO_CATEGORY is returned.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = newPullParser.getName();
                // getName is null for text events, hence the null check.
                if (name != null && name.equals("accost")) {
                    // If the word attribute is missing, getAttributeValue yields null, and
                    // updateScenario treats that as a failure.
                    return newPullParser.getAttributeValue(null, "word");
                }
                newPullParser.next();
                eventType = newPullParser.getEventType();
            }
            return "NO_CATEGORY";
        } catch (XmlPullParserException e) {
            DebugLog.logError("HvmlScenarioManager", "hvml parser error:" + e);
            return null;
        } catch (IOException e5) {
            DebugLog.logError("HvmlScenarioManager", "hvml parser error:" + e5);
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                DebugLog.logError("HvmlScenarioManager", "hvml parser close failed");
            }
        }
    }

    @Override
    public synchronized void reset() {
        DebugLog.debugLog("HvmlScenarioManager", "removeAllScenario");
        // Besides clearing the map, reset reconnects the ValvoRioManager singleton under "emopar".
        // The expression list is kept.
        ValvoRioManager.getInstance().reconnect("emopar");
        this.scenarios.clear();
    }

    @Override
    public synchronized boolean addScenario(String name, String path, String category, String text, int displayText, int importance,String parent) {
        // Arguments pass through by position. text becomes the expression's folder, displayText
        // its weight, importance its priority and parent its text.
        return this.expressionManager.setCharExpression(name, path, category, text, displayText, importance,parent);
    }

    @Override
    public synchronized void removeScenario(String filemame) {
        if (filemame == null) {
            return;
        }
        // The name is resolved against the data directory exactly as in updateScenario, so both
        // calls must receive the same relative name.
        String path = this.dataDir + filemame;
        DebugLog.debugLog("HvmlScenarioManager", "removeScenarioPath:" + path);
        ValvoRioManager.getInstance().unregisterHvmlFile(path);
        // Removing through the iterator avoids the failure the HashMap gives when it is changed
        // during iteration. Every entry pointing at this path is dropped, whatever its category.
        Iterator it = this.scenarios.entrySet().iterator();
        while (it.hasNext()) {
            HvmlEntry hvmlEntry = (HvmlEntry) ((Map.Entry) it.next()).getValue();
            if (hvmlEntry != null && path.equals(hvmlEntry.getPath())) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized boolean updateScenario( String parameter,String filename) {
        String path = this.dataDir + filename;
        DebugLog.debugLog("HvmlScenarioManager", "addScenarioPath:" + path);
        ValvoRioManager valvoRioManager = ValvoRioManager.getInstance();
        if (valvoRioManager != null) {
            // Registration happens before the file is read and is undone only when readCategory
            // returns null. A file without accost stays registered but gets no map entry.
            valvoRioManager.registerHvml(path);
            DebugLog.debugLog("HvmlScenarioManager", "addScenario called:" + path);
            String readCategory = readCategory(path);
            if (readCategory == null) {
                DebugLog.logError("HvmlScenarioManager", "addScenario:" + path + " failed. category null");
                valvoRioManager.unregisterHvmlFile(path);
                return false;
            } else if (readCategory.equals("NO_CATEGORY")) {
                DebugLog.debugLog("HvmlScenarioManager", "addScenario:" + path + " (no accost)");
                return true;
            } else {
                // parameter is stored as the entry's name, and loadScenarioAt later uses it to
                // find the CharExpression.
                this.scenarios.put(readCategory, new HvmlEntry(readCategory, path, parameter));
                if (DebugLog.isEnabled()) {
                    DebugLog.debugLog("HvmlScenarioManager", "add Category:" + readCategory);
                }
                return true;
            }
        }
        DebugLog.logError("HvmlScenarioManager", "valvoRioManager could't get");
        return false;
    }

    @Override
    public synchronized ScenarioResult findScenario(String name) {
        // Both shortcuts pass index -1, and loadScenarioAt uses the index only in its log line.
        return loadScenarioAt(name, -1, LanlaRo.NONE);
    }

    @Override
    public synchronized ScenarioResult loadScenario(String name,LanlaRo mode) {
        return loadScenarioAt(name, -1, mode);
    }

    @Override
    public synchronized ScenarioResult loadScenarioAt(String name,int index,LanlaRo mode) {
        DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ", " + index + ", " + mode + ")");
        // name is an accost word as indexed by updateScenario, not a file name.
        HvmlEntry hvmlEntry = (HvmlEntry) this.scenarios.get(name);
        if (hvmlEntry == null) {
            DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") hvml not found");
            return null;
        }

        try {
            // The previous thread's callback is cleared before the join, so this manager is no
            // longer its receiver. join waits at most one second, and the old thread may still be
            // alive afterwards.
            if (this.scenarioThread != null && this.scenarioThread.isAlive()) {
                this.scenarioThread.setCallback(null);
                DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") join old thread " + this.scenarioThread);
                this.scenarioThread.join(1000L);
            }
        } catch (InterruptedException e) {
            DebugLog.debugLog("HvmlScenarioManager", "Dry run : interrupted " + name);
            this.scenarioThread.interrupt();

            return null;
        }

        this.collector.release();
        boolean isDisplayOnly = false;
        if (mode == LanlaRo.DISPLAY_ONLY) {
            isDisplayOnly = true;
        }
        this.pendingResult = null;
        this.scenarioThread = new VoiceDryRunThread(name, isDisplayOnly);
        ValvoRioManager valvoRioManager = ValvoRioManager.getInstance();
        try {
            if (isDisplayOnly) {
                // A display-only run needs isThreadUnregistered to be true and a speaking run
                // needs isThreadPinned. Otherwise null is returned and the thread is never
                // started.
                if (!valvoRioManager.isThreadUnregistered(this.scenarioThread)) {
                    DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") fail to get display lock");
                    return null;
                }
            } else if (!valvoRioManager.isThreadPinned(this.scenarioThread)) {
                DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") fail to get speak lock");
                return null;
            }

            this.scenarioThread.setCallback(this);
            synchronized (this.lock) {
                // The flag is reset and the thread started while lock is held. onResult therefore
                // cannot set the flag until this thread is waiting, so the notification cannot be
                // missed.
                this.scenarioReady = false;
                this.scenarioThread.start();

                // Request scenarios and rail delays get a longer time to answer
                long timeout = System.currentTimeMillis() + 3000L;
                if (name != null && (name.endsWith("Request") || name.equals("SyviVex"))) {
                    // For example, "WeatherRequest" gets a 9000 ms deadline, while a name such as
                    // "Greeting" gets 3000 ms.
                    timeout = System.currentTimeMillis() + 9000L;
                }
                // Each wakeup rechecks both the flag and the deadline, so spurious wakeups do not
                // end the wait early. wait releases only lock, so other synchronized calls on this
                // manager block for the whole wait.
                while (!this.scenarioReady && System.currentTimeMillis() < timeout) {
                    this.lock.wait(3000L);
                }
            }
            // After the deadline the thread may still be running, so its callback is cleared
            // before pendingResult is read.
            if (this.scenarioThread.isAlive()) {
                this.scenarioThread.setCallback(null);
            }
            if (this.pendingResult == null) {
                DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") Dry run : hit no scenario");
                return null;
            }
            String pickSay = hvmlEntry.getName();
            // If no expression has this name, null is passed on, and the result's expression
            // getters then return null or -1.
            CharExpression expression = expressionManager.findExpression(pickSay);
            ScenarioResult result = new ScenarioResult(this.pendingResult, expression);
            DebugLog.debugLog("HvmlScenarioManager", "getScenario(" + name + ") success");
            return result;
        } catch (InterruptedException e2) {
            DebugLog.debugLog("HvmlScenarioManager", "Dry run : interrupted " + name);
            this.scenarioThread.interrupt();

            return null;
        } finally {
            // This finally runs on every exit from the try, including the early null returns, and
            // picks unregisterThread or pinThread by mode.
            if (isDisplayOnly) {
                valvoRioManager.unregisterThread(this.scenarioThread);
            } else {
                valvoRioManager.pinThread(this.scenarioThread);
            }
        }
    }

    @Override
    public synchronized List listScenarios() {
        List newList = new ArrayList();
        // The keys are the categories themselves, so the list holds the key set's words in HashMap
        // iteration order.
        for (String str : (Set<String>) this.scenarios.keySet()) {
            newList.add(((HvmlEntry) this.scenarios.get(str)).getCategory());
        }
        return newList;
    }

    @Override
    public void onResult(Json json) {
        // pendingResult is written before the flag is set under lock. A waiter that sees the flag
        // true therefore also sees this value.
        this.pendingResult = json;
        synchronized (this.lock) {
            this.scenarioReady = true;
            this.lock.notifyAll();
        }
    }
}
