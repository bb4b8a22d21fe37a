package descriptors;

import app.descriptors.ClassDescriptor;

/**
 * Adds no members of its own beyond ClassDescriptor.
 */
public interface FunctionCopyBuilder extends ClassDescriptor {
}
