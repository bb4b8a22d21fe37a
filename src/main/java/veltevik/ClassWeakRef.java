package veltevik;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/** A weak reference to a Class, registered with a ReferenceQueue, that
 *  caches the identity-hash-code of the referent. Two references are equal
 *  only while both refer to the same, still reachable class. */
class ClassWeakRef extends WeakReference<Class<?>> {
  // Caching of the identity-hash-code
  private final int identityHash;

  ClassWeakRef(Class<?> clazz, ReferenceQueue<Class<?>> queue) {
    super(clazz, queue);
    // The hash is taken while the referent is live, so it stays stable after the class is
    // collected. A cleared reference polled from the queue can therefore still find its entry in a
    // hash map.
    identityHash = System.identityHashCode(clazz);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (o instanceof ClassWeakRef) {
      final Object obj = this.get();
      // A cleared reference is equal only to itself, so it never matches a lookup key for another
      // class.
      return (obj == null) ? false : (obj == ((ClassWeakRef) o).get());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return identityHash;
  }
}
