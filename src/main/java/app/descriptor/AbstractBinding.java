/*
 * Base for bindings that carry a KotlinType and an owning TypedElement. When the owner passed in
 * is null, the binding becomes its own owner.
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public abstract class AbstractBinding implements TypedElement {

    protected final KotlinType type;
    private final TypedElement owner;

    public AbstractBinding(KotlinType type, TypedElement owner) {
        this.type = type;
        if (owner == null)
            owner = this;
        this.owner = owner;
    }

    @Override
    public KotlinType getType() {
        return type;
    }
}
