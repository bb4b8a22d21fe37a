package app.descriptor;

import app.types.ElementType;
import app.descriptors.ExtensionInfo;

public class ExtensionBinding extends AbstractBinding implements TypedElement {

    private final ExtensionInfo extension;

    /**
     * owner may be null. In that case the binding becomes its own owner through AbstractBinding.
     */
    public ExtensionBinding(ExtensionInfo extension, ElementType type, TypedElement owner) {
        super(type, owner);
        this.extension = extension;
    }

    @Override
    public String toString() {
        return getType() + ": Ext {" + extension + "}";
    }
}
