/*
 * Provides a function descriptor that serves as an error placeholder, named with the special name
 * <ERROR FUNCTION> and owned by a given class. It keeps an ErrorScope of its own while handing the
 * superclass no source element. Every path that would produce a changed function (substitution,
 * copy or the copy builder) ignores its arguments and yields this same object, so identity checks
 * against it keep holding after any transformation. It reports no user data, is never suspend, and
 * drops any overridden descriptors it is given.
 */
package M6;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.ReceiverParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.FunctionDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.SimpleFunctionDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitution;
import kotlin.reflect.jvm.internal.impl.types.error.ErrorScope;

import java.util.Collection;
import java.util.List;

// Placeholder function for errors: every copy operation returns this same instance.
public class a_2 extends SimpleFunctionDescriptorImpl {

    /**
     * Source kept by this placeholder itself; the superclass always receives SourceElement.NO_SOURCE as its source
     * instead.
     */
    private final ErrorScope D;

    public a_2(ClassDescriptor containingDeclaration, ErrorScope source) {
        // Name.special requires the name to start with '<', hence the angle brackets; null is
        // passed as the original descriptor and NO_SOURCE as the source.
        super(containingDeclaration, null,
                Annotations.Companion.getEMPTY(), Name.special("<ERROR FUNCTION>"), CallableMemberDescriptor.Kind.DECLARATION,
                SourceElement.NO_SOURCE);

        D = source;
    }

    /**
     * Returns null for any key: this placeholder holds no user data.
     */
    @Override
    public <V> V getUserData(CallableDescriptor.UserDataKey<V> key) {
        return null;
    }

    /**
     * Ignores the new owner, original, kind, name, annotations and source, so any substituted copy
     * the superclass makes through this hook is this instance unchanged.
     */
    @Override
    protected FunctionDescriptorImpl createSubstitutedCopy(DeclarationDescriptor newOwner, FunctionDescriptor original, CallableMemberDescriptor.Kind kind, Name newName,
                                   Annotations annotations, SourceElement source) {
        return this;
    }

    /**
     * Modality, visibility, kind, owner and copyOverrides are all discarded, and the result is
     * this instance.
     */
    @Override
    public SimpleFunctionDescriptor copy(DeclarationDescriptor newOwner, Modality modality, DescriptorVisibility visibility, CallableMemberDescriptor.Kind kind,
                                  boolean copyOverrides) {
        return this;
    }

    /**
     * Always false, whatever the superclass would otherwise report.
     */
    @Override
    public boolean isSuspend() {
        return false;
    }

    /**
     * Does nothing, so overridden descriptors passed in are never recorded on this placeholder.
     */
    @Override
    public void setOverriddenDescriptors(Collection overriddenDescriptors) {

    }

    /**
     * Returns a fresh builder with no state: each setter returns the builder itself without
     * storing its argument, so any chain of calls ends in build returning this placeholder.
     */
    @Override
    public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> newCopyBuilder() {
        return new FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor>() {

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setSignatureChange() {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setValueParameters(List parameters) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setReturnType(KotlinType outType) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setVisibility(DescriptorVisibility visibility) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setPreserveSourceElement() {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setDropOriginalInContainingParts() {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setCopyOverrides(boolean preserveSource) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setOwner(DeclarationDescriptor owner) {
                return this;
            }

            // The substitution is ignored as well, so no type in the built result changes.
            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setSubstitution(TypeSubstitution inReceiverType) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setModality(Modality modality) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setKind(CallableMemberDescriptor.Kind kind) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setTypeParameters(List outTypeParameters) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setHiddenToOvercomeSignatureClash() {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setAdditionalAnnotations(Annotations additionalAnnotations) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setExtensionReceiverParameter(ReceiverParameterDescriptor descriptor) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setName(Name newName) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setDispatchReceiverParameter(ReceiverParameterDescriptor original) {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setHiddenForResolutionEverywhereBesideSupercalls() {
                return this;
            }

            @Override
            public FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> setOriginal(CallableMemberDescriptor original) {
                return this;
            }

            // User data put here is dropped, which matches getUserData answering null for every
            // key.
            @Override
            public <V> FunctionDescriptor.CopyBuilder<SimpleFunctionDescriptor> putUserData(CallableDescriptor.UserDataKey<V> key, V value) {
                return this;
            }

            @Override
            public SimpleFunctionDescriptor build() {
                // Returns the enclosing descriptor rather than a new one, so a caller comparing
                // the built copy with its source sees the same object.
                return a_2.this;
            }
        };
    }
}
