/*
 * Contract for converting objects, resolving them by name or key, and rendering them as text.
 */
package app.mapper;

public interface ValueBridge {
    Object convert(Object mObj);

    Object current();

    Object fromName(String str);

    Object lookup(String convKey);

    String toText(Object obj);
}
