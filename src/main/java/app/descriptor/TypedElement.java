package app.descriptor;

import app.types.ElementType;

/**
 * Anything that can report its ElementType.
 */
public interface TypedElement {

    public ElementType getType();

}
