/*
 * Adds nothing to Kotlin's ClassDescriptor; it serves as a type marker.
 */
package descriptors;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

public interface FunctionCopyBuilder extends ClassDescriptor {
}
