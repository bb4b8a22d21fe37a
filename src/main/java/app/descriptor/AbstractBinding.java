package app.descriptor;

import app.types.ElementType;

public abstract class AbstractBinding implements TypedElement {

    protected final ElementType type;
    private final TypedElement owner;

    public AbstractBinding(ElementType type, TypedElement owner) {
        this.type = type;
        // A null owner makes the binding its own owner, so owner is never null.
        if (owner == null)
            owner = this;
        this.owner = owner;
    }

    @Override
    public ElementType getType() {
        return type;
    }
}
