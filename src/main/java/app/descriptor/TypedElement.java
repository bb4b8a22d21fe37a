package app.descriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

/**
 * Anything that can report its KotlinType.
 */
public interface TypedElement {

    public KotlinType getType();

}
