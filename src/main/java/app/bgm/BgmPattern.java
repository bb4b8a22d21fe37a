/*
 * Pairs a priority with a copy of its playback entries. A null list becomes empty, so getEntries
 * never returns null.
 */
package app.bgm;

import java.util.ArrayList;
import java.util.List;

/**
 * List of files to play an BGM.
 */
public class BgmPattern {
    private final List entries;
    private final int priority;

    public BgmPattern(List entries, int priority) {
        this.entries = new ArrayList();
        if (entries != null) {
            this.entries.addAll(entries);
        }
        this.priority = priority;
    }

    /**
     * Returns the internal list itself, so changes made by callers show up here.
     */
    public List getEntries() {
        return this.entries;
    }

    public int getPriority() {
        return this.priority;
    }
}
