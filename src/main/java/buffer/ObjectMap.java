/*
 * Wraps a HashMap for string-keyed lookups, emptied through Clearable and printed with the map's
 * own toString.
 */
package buffer;

import java.util.HashMap;
import java.util.Map;

public class ObjectMap implements Clearable {
	Map map = new HashMap();

	public ObjectMap() {
	}

	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
