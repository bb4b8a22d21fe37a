package app.descriptor;

import app.types.ElementType;

public class TransientBinding extends AbstractBinding {

    /**
     * The public constructor always passes a null owner, so a transient binding is always its own
     * owner.
     */
    public TransientBinding(ElementType type) {
        this(type, null);
    }

    private TransientBinding(ElementType type, TypedElement owner) {
        super(type, owner);
    }

    @Override
    public String toString() {
        return "{Transient} : " + getType();
    }
}
