/*
 * A binding with only a type. Its public constructor passes a null owner, so the base class makes
 * each instance its own owner.
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public class TransientBinding extends AbstractBinding {

    public TransientBinding(KotlinType type) {
        this(type, null);
    }

    private TransientBinding(KotlinType type, TypedElement owner) {
        super(type, owner);
    }

    @Override
    public String toString() {
        return "{Transient} : " + getType();
    }
}
