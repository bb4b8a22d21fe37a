/*
 * Declares a single clear operation that empties an implementer's contents.
 */
package buffer;

public interface Clearable {

	void clear();

}
