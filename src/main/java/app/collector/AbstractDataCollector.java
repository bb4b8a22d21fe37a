/*
 * Caches typed collector values that are loaded on demand. A subclass constructor calls
 * addVariable for each name, which records it in the ordered name list, a per-name type record and
 * one of three type lists. getBoolean, getNumber and getString check the name's type and build a
 * key from the name plus option arguments. On a miss they call the subclass's loadVariable on the
 * caller's thread, then read the stored value. load instead runs loadVariable in an AsyncTask and
 * reports to a listener; reset empties the value maps, while resetCache only clears the flag that
 * load checks.
 */
package app.collector;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.DebugLog;

/**
 * Base for collectors. Subclasses register every variable with addVariable in their constructor
 * and write its value in loadVariable, which runs on a background thread.
 * Each subclass registers names by type, fills values on demand in loadVariable, and caches them
 * per composite key until reset().
 */
public abstract class AbstractDataCollector implements Collector {
    private List<String> variables = new ArrayList<>();
    private HashMap<String, ScheduleVariableData> dataMap = new HashMap<>();

    /**
     * Set only by useCache and cleared only by resetCache; it is independent of the value maps,
     * which only reset empties.
     */
    private boolean cached;

    @Override
    final public void load(Collector.Listener listener, String key, String... option) {
        // Once a subclass has called useCache, loadVariable is skipped entirely and the listener
        // is told on the caller's thread.
        if (cached) {
            // cacheがあれば同期的に通知する
            listener.onUpdate(this, this);
        } else {
            // load never sets the flag itself, so every call starts a fresh task until useCache is
            // called.
            new LoadTask(listener, key, option).execute();
        }
    }

    public List<String> getVariables() {
        return variables;
    }

    @Override
    public void resetCache() {
        cached = false;
    }

    protected void useCache() {
        cached = true;
    }

    /**
     * Must run for a name before any getter or loadVariable uses it. A repeated name is appended
     * to the list again and its record replaced. A type matching none of the three cases still
     * lands in the list and the record map but in no type list, so validateVariable later rejects
     * it.
     */
    final void addVariable(ValueType type, String key) {
        variables.add(key);
        ScheduleVariableData data = new ScheduleVariableData();
        data.type = type;
        dataMap.put(key, data);

        switch (type) {
            case Boolean:

                booleanVariables.add(key);
                return;
            case Number:

                numberVariables.add(key);
                return;
            case String:

                stringVariables.add(key);
                return;
        }
        DebugLog.logError("AbstractDataCollector", "Unexpected VariableType:" + type);
    }


    ScheduleVariableData getVariableData(String key) {
        ScheduleVariableData data = dataMap.get(key);
        assert data != null;
        return data;
    }

    /**
     * Zero options return base unchanged, one gives for example getKey("Weather", "1") =
     * "Weather.1", and two or more throw; this dot form differs from the dash-joined keys that
     * buildKey makes for the value maps.
     */
    public String getKey(String base, String... option) {
        String result = base;
        switch (option.length) {
            case 0:
                break;
            case 1:
                result += "." + option[0];
                break;
            default:
                throw new UnsupportedOperationException("not implemented date format");
        }
        return result;
    }

    static class ScheduleVariableData {
        ValueType type;
    }

    /**
     * Each value must be stored with the matching put method and the same option arguments
     * received here, or the getter that triggered the load cannot find its key; storing null marks
     * the value as loaded but empty.
     */
    abstract void loadVariable(String key, String... info);

    private class LoadTask extends AsyncTask<Void, Void, Boolean>{
        private String key;
        private String[] info;
        private Collector.Listener listener;
        private Throwable error;

        LoadTask(Collector.Listener listener, String key, String... info) {
            this.listener = listener;
            this.key = key;
            this.info = info;
        }

        /**
         * Any Throwable is caught and kept in error so that onPostExecute, on the main thread, can
         * pass it to the listener's onError.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                loadVariable(key, info);
                return true;
            } catch (Throwable t) {
                DebugLog.logError(TAG, "load variable error: " + key + Arrays.toString(info) + " " + t);
                error = t;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                listener.onUpdate(AbstractDataCollector.this, AbstractDataCollector.this);
            } else {
                listener.onError(AbstractDataCollector.this, error);
            }
        }
    }

    private final List booleanVariables = new ArrayList<>();

    private final List numberVariables = new ArrayList<>();

    private final List stringVariables = new ArrayList<>();

    private Map booleanValues = new HashMap<>();

    private Map numberValues = new HashMap<>();

    private Map stringValues = new HashMap<>();

    /**
     * Joins base and each argument with a dash, e.g. ("ReturnHomeDays", "100", "200") gives
     * "ReturnHomeDays-100-200"; with no arguments it returns base.
     */
    private String buildKey(String base, String... args) {
        StringBuilder sb = new StringBuilder(base);
        for (String s : args) {
            sb.append("-").append(s);
        }
        return sb.toString();
    }

    /**
     * Drops every loaded value so the next get reloads, but leaves the flag used by load
     * untouched.
     */
    final void reset() {

        booleanValues.clear();
        numberValues.clear();
        stringValues.clear();
        onReset();
    }

    protected void onReset() {
    }

    /**
     * Cases fall through in the order Boolean, Number, String, so a Boolean check accepts a name
     * registered under any of the three types, a Number check accepts Number or String names, and
     * a String check accepts only String names; a name found in none is logged and throws.
     */
    void validateVariable(ValueType type, String key) throws UnknownVariableException {
        switch (type) {
            case Boolean:
                if (getBooleanVariables().contains(key)) {
                    return;
                }
                // falls through
            case Number:
                if (getNumberVariables().contains(key)) {
                    return;
                }
                // falls through
            case String:
                if (getStringVariables().contains(key)) {
                    return;
                }
                break;
            default:
                break;
        }
        DebugLog.logError("AbstractDataCollector", "Unexpected type:" + type);
        throw new UnknownVariableException("No such " + type + " Variables:" + key);
    }

    void putBoolean(String k, Boolean v, String... args) {

        final String key = buildKey(k, args);
        booleanValues.put(key, v);
    }

    /**
     * Reloads only when the exact dashed key is absent, then checks again: a loader that stored
     * under other arguments yields UnknownVariableException, and a stored null yields
     * NullDataException. getNumber and getString follow the same steps.
     */
    boolean getBoolean(String k, String... args) throws UnknownVariableException, NullDataException {

        validateVariable(ValueType.Boolean, k);
        final String key = buildKey(k, args);
        if (!booleanValues.containsKey(key)) {
            this.loadVariable(k, args);
        }
        if (!booleanValues.containsKey(key)) {
            throw new UnknownVariableException("Unknown variable:" + key);
        }
        if (booleanValues.get(key) == null) {

            throw new NullDataException("Data is null");
        }
        return (Boolean) booleanValues.get(key);
    }

    void putNumber(String k, Float v, String... args) {

        final String key = buildKey(k, args);
        numberValues.put(key, v);
    }

    float getNumber(String k, String... args) throws UnknownVariableException, NullDataException {

        validateVariable(ValueType.Number, k);
        final String key = buildKey(k, args);
        if (!numberValues.containsKey(key)) {
            this.loadVariable(k, args);
        }
        if (!numberValues.containsKey(key)) {
            throw new UnknownVariableException("Unknown variable:" + key);
        }
        if (numberValues.get(key) == null) {

            throw new NullDataException("Data is null");
        }
        return (Float) numberValues.get(key);
    }

    void putString(String k, String v, String... args) {

        final String key = buildKey(k, args);
        stringValues.put(key, v);
    }

    String getString(String k, String... args) throws UnknownVariableException, NullDataException {

        validateVariable(ValueType.String, k);
        final String key = buildKey(k, args);
        if (!stringValues.containsKey(key)) {
            this.loadVariable(k, args);
        }
        if (!stringValues.containsKey(key)) {
            throw new UnknownVariableException("Unknown variable:" + key);
        }
        if (stringValues.get(key) == null) {

            throw new NullDataException("Data is null");
        }
        return (String) stringValues.get(key);
    }

    /**
     * Splits on commas and square brackets and drops empty pieces, so "[a,b]" becomes [a, b];
     * spaces are kept, so "[a, b]" gives "a" and " b".
     */
    protected List parseList(String l) {

        final List ret = new ArrayList<>();
        final String[] ids = l.split("[,\\[\\]]");
        for (final String id : ids) {
            if (!id.isEmpty()) {
                ret.add(id);
            }
        }
        return ret;
    }

    final List getBooleanVariables() {
        return booleanVariables;
    }

    final List getNumberVariables() {
        return numberVariables;
    }

    final List getStringVariables() {
        return stringVariables;
    }
}
