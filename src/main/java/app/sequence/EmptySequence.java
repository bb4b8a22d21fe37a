/*
 * Provides one shared empty sequence: iterating yields EmptyIterator.INSTANCE, and dropping any
 * count, even a negative one, returns the same instance. The private constructor keeps other code
 * from making more instances.
 */
package app.sequence;

import java.util.Iterator;

import app.collections.EmptyIterator;

final class EmptySequence implements BuildVersion, DownloadCallback {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override // app.sequence.BuildVersion
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    @Override // app.sequence.DownloadCallback
    public EmptySequence drop(int n) {
        return INSTANCE;
    }

    private EmptySequence() {
    }
}
