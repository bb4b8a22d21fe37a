/*
 * Keeps a single shared instance that holds every value in memory only. The typed put methods all
 * funnel into put, and the typed getters all read through get, converting or casting the stored
 * object. Listeners are kept per key and are called synchronously on the thread that stores the
 * value, including when a value is removed.
 */
package settings;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide store of the values that planners, collectors and gadgets hand to each other:
 * numbers, strings, arrays and objects under a key. Storing null removes the key. Each put tells
 * the DataChangeListeners registered for that key.
 */
public class AppPreferences {
    private static final AppPreferences sInstance = new AppPreferences();

    /**
     * A ConcurrentHashMap accepts no null values, which is why put turns a null value into a
     * removal; a null key throws.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * The lists are CopyOnWriteArrayLists, so put can walk one while other threads add or remove
     * listeners.
     */
    private final Map<String, List<DataChangeListener>> listeners = new ConcurrentHashMap<>();

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return sInstance;
    }

    public static AppPreferences getPreferences() {
        return sInstance;
    }

    /** A new list of the stored keys; the caller may change it. */
    public List<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * Listeners are told about removals too, and are told even when the new value equals the old
     * one.
     */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // The lookup happens after the store, so a listener that calls get sees the new value.
        List<DataChangeListener> list = listeners.get(key);
        if (list != null) {
            for (DataChangeListener listener : list) {
                listener.onDataChanged(key);
            }
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void putObject(String key, Object value) {
        put(key, value);
    }

    public void setData(String key, Object value) {
        put(key, value);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /**
     * Primitives are stored boxed, so putInt then getString gives the number's text, for example 5
     * gives "5".
     */
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putFloat(String key, float value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putStringArray(String key, String[] value) {
        put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        put(key, value);
    }

    public void putList(String key, List value) {
        put(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        put(key, value);
    }

    public void putBundle(String key, Bundle value) {
        put(key, value);
    }

    public void putLocation(String key, Location value) {
        put(key, value);
    }

    public void putWeatherData(String key, Object value) {
        put(key, value);
    }

    public Object getObject(String key) {
        return get(key);
    }

    public Object getData(String key) {
        return get(key);
    }

    public Object getValue(String key) {
        return get(key);
    }

    /**
     * The casting getters throw ClassCastException when the key holds another type, and return
     * null when it is empty.
     */
    public Parcelable getParcelable(String key) {
        return (Parcelable) get(key);
    }

    public Serializable getSerializable(String key) {
        return (Serializable) get(key);
    }

    public String[] getStringArray(String key) {
        return (String[]) get(key);
    }

    public int[] getIntArray(String key) {
        return (int[]) get(key);
    }

    public List getList(String key) {
        return (List) get(key);
    }

    /** Null when nothing is stored; any other stored value as its text. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Text is parsed, so a stored "true" gives true, but a stored Integer 1 gives false, because
     * "1" is not "true".
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    /**
     * A stored number of any type is converted; stored text is parsed and throws
     * NumberFormatException when it is no number.
     */
    private Number getNumberValue(String key, Number defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        // Text goes through Double, so a stored "3.7" read by getInt becomes 3.7 and then 3 after
        // intValue truncates it.
        return Double.valueOf(value.toString());
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return getNumberValue(key, defaultValue).intValue();
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public int readInt(String key) {
        return getInt(key, 0);
    }

    public int read(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        // Unlike getInt, text is parsed as a whole number here, so "3.7" throws
        // NumberFormatException while "42" gives 42.
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return getNumberValue(key, defaultValue).longValue();
    }

    public float getFloat(String key) {
        return getNumberValue(key, 0f).floatValue();
    }

    public double getDouble(String key) {
        return getNumberValue(key, 0d).doubleValue();
    }

    public double getNumber(String key) {
        return getDouble(key);
    }

    /**
     * The method is synchronized so that two first registrations for the same key cannot each
     * create a list and lose one of them; a listener already present is not added twice.
     */
    public synchronized void registerListener(String key, DataChangeListener listener) {
        List<DataChangeListener> list = listeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(key, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void addListener(String key, DataChangeListener listener) {
        registerListener(key, listener);
    }

    /** Removes the listener from every key. */
    public void unregisterListener(DataChangeListener listener) {
        // The listener is dropped from every key, but empty lists stay in the map.
        for (List<DataChangeListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void removeListener(DataChangeListener listener) {
        unregisterListener(listener);
    }

    public void removeListener(String key, DataChangeListener listener) {
        List<DataChangeListener> list = listeners.get(key);
        if (list != null) {
            list.remove(listener);
        }
    }
}
