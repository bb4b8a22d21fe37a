package app.collector;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.util.DebugLog;

/**
 * Base for collectors. Subclasses register every variable with addVariable in their constructor
 * and write its value in loadVariable, which runs on a background thread.
 */
public abstract class AbstractDataCollector implements Collector {
    private List<String> variables = new ArrayList<>();
    private HashMap<String, ScheduleVariableData> dataMap = new HashMap<>();

    private boolean cached;

    @Override
    final public void load(Collector.Listener listener, String key, String... option) {
        // Without the cache flag, the listener is notified later from onPostExecute, on the main
        // thread, after loadVariable has finished in the background.
        if (cached) {
            // cacheがあれば同期的に通知する
            listener.onUpdate(this, this);
        } else {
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

    void addVariable(ValueType type, String key) {
        variables.add(key);
        ScheduleVariableData data = new ScheduleVariableData();
        data.type = type;
        dataMap.put(key, data);
    }

    ScheduleVariableData getVariableData(String key) {
        ScheduleVariableData data = dataMap.get(key);
        // An unregistered key returns null here when assertions are off, so the put methods then
        // throw a NullPointerException on data.type.
        assert data != null;
        return data;
    }

    /**
     * Builds the repository key. With no option the base is used as is, and with one option it is
     * appended after a dot, e.g. ("Weather", "1") gives "Weather.1". More than one option throws.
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

    void putString(String key, String value, String... info) {
        ScheduleVariableData data = getVariableData(key);
        data.type.repository.putString(getKey(key, info), value);
    }

    void putNumber(String key, Float value, String... info) {
        ScheduleVariableData data = getVariableData(key);
        data.type.repository.putNumber(getKey(key, info), value);
    }

    void putBoolean(String key, Boolean value, String... info) {
        ScheduleVariableData data = getVariableData(key);
        data.type.repository.putBoolean(getKey(key, info), value);
    }

}
