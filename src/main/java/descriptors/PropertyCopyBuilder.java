package descriptors;

import app.descriptors.CallableDescriptor;
import types.ElementType;
import util.Pair2;

import java.util.List;

/**
 * Copies a property onto a new owner, with new type parameters and receivers.
 */
public interface PropertyCopyBuilder extends CallableDescriptor {
    PropertyCopyBuilder substitute(ElementType newOwner, List typeParameters, ElementType dispatchReceiverType, Pair2 newOriginalSource);
}
