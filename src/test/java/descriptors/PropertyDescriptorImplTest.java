/*
 * Declares a final public property "size" of type Int on Any, creates a type parameter T whose
 * container is that property, then calls substitute with a list holding only T and checks that the
 * returned PropertyCopyBuilder exposes exactly that list.
 */
package descriptors;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.builtins.DefaultBuiltIns;
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.TypeParameterDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager;
import kotlin.reflect.jvm.internal.impl.types.Variance;

import org.junit.Test;

/** A property copied with new type parameters declares those, not the original's. */
public class PropertyDescriptorImplTest {

    @Test
    public void substituteGivesTheCopyTheNewTypeParameters() {
        KotlinBuiltIns builtIns = DefaultBuiltIns.Companion.getInstance();
        Annotations none = Annotations.Companion.getEMPTY();
        PropertyDescriptorImpl property = PropertyDescriptorImpl.createDeclaration(builtIns.getAny(), none,
                Modality.FINAL, DescriptorVisibilities.PUBLIC, false, Name.identifier("size"),
                SourceElement.NO_SOURCE, false);
        // The property gets an empty type parameter list here, so any T on the copy can only come
        // from the substitute call.
        property.setType(builtIns.getIntType(), Collections.emptyList(), null, null, Collections.emptyList());
        // T is invariant, has the default bound and index 0, and uses a storage manager without
        // locks.
        List<TypeParameterDescriptor> typeParameters = Collections.singletonList(
                TypeParameterDescriptorImpl.createWithDefaultBound(property, none, false, Variance.INVARIANT,
                        Name.identifier("T"), 0, LockBasedStorageManager.NO_LOCKS));

        PropertyCopyBuilder copy = property.substitute(null, typeParameters, builtIns.getIntType(), null);

        // List equality compares element by element, so the copy must hold the same T descriptor.
        assertEquals(typeParameters, copy.getTypeParameters());
    }
}
