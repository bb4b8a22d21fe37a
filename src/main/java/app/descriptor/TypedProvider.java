/*
 * A typed element that can also supply a ClassDescriptor through provide().
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

public interface TypedProvider extends TypedElement {

    public ClassDescriptor provide();
}
