package properties;

import java.lang.reflect.Method;

/**
 * Reads system properties through the platform's hidden android.os.SystemProperties, for devices
 * where the maker's library cannot answer. A property that is unset, or a lookup that fails,
 * gives "" or def.
 */
public abstract class SystemPropertiesFallback {
    public static String getSystemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public static int getSystemProperty(String key, int def) {
        try {
            Method getInt = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, key, def);
        } catch (ReflectiveOperationException e) {
            return def;
        }
    }
}
