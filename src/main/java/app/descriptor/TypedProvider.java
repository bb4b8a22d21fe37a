package app.descriptor;

import app.descriptors.ClassDescriptor;

/**
 * A typed element that can also supply a ClassDescriptor.
 */
public interface TypedProvider extends TypedElement {

    public ClassDescriptor provide();
}
