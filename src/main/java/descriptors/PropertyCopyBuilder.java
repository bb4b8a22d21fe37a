/*
 * Extends Kotlin's CallableDescriptor with substitute, which returns a copy built from an owner
 * type, type parameters, receiver type and source pair.
 */
package descriptors;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import kotlin.Pair;

import java.util.List;

public interface PropertyCopyBuilder extends CallableDescriptor {
    PropertyCopyBuilder substitute(KotlinType newOwner, List typeParameters, KotlinType dispatchReceiverType, Pair newOriginalSource);
}
