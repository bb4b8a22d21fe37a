/*
 * Declares lookups from an int flag to a string, a name, and a presence test.
 */
package descriptor.flags;

public interface FlagLookup {
    public String getString(int flag);
    public String lookupName(int flag);
    public boolean hasFlag(int flag);
}
