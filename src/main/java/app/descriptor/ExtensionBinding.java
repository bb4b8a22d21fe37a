/*
 * A binding that pairs a KotlinType with a callable descriptor. It prints as the type followed by
 * the descriptor inside "Ext {…}".
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;

public class ExtensionBinding extends AbstractBinding implements TypedElement {

    private final CallableDescriptor extension;

    public ExtensionBinding(CallableDescriptor extension, KotlinType type, TypedElement owner) {
        super(type, owner);
        this.extension = extension;
    }

    @Override
    public String toString() {
        return getType() + ": Ext {" + extension + "}";
    }
}
