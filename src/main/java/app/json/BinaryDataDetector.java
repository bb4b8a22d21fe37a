/*
 * Walks a value recursively and reports whether a byte array appears anywhere inside it,
 * descending through JSONArray elements and JSONObject values. hasBinary is the public entry point
 * and containsBinary does the recursion.
 */
package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to detect binary data within a JSON data.
 */
public abstract class BinaryDataDetector {

	private static final Logger LOG = Logger.getLogger(BinaryDataDetector.class.getName());

	private static boolean containsBinary(final Object data) {
		if (data == null) {
			return false;
		}
		if (data instanceof byte[]) {
			return true;
		}
		if (data instanceof JSONArray) {
			final JSONArray array = (JSONArray) data;
			final int len = array.length();
			for (int i = 0; i < len; i++) {
				final Object element;
				try {
					// isNull is checked first, so a JSON null element becomes Java null and that
					// branch ends as non-binary.
					element = array.isNull(i) ? null : array.get(i);
				} catch (JSONException e) {
					LOG.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
					// A failed read ends the whole search with false, even if later elements might
					// hold bytes.
					return false;
				}
				if (containsBinary(element)) {
					return true;
				}
			}
		} else if (data instanceof JSONObject) {
			final JSONObject object = (JSONObject) data;
			final Iterator<String> iter = object.keys();
			while (iter.hasNext()) {
				final Object value;
				try {
					value = object.get(iter.next());
				} catch (JSONException e) {
					LOG.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
					return false;
				}
				if (containsBinary(value)) {
					return true;
				}
			}
		}
		// Strings, numbers and other scalars reach here and count as non-binary.
		return false;
	}

	public static boolean hasBinary(final Object data) {
		return containsBinary(data);
	}

}
