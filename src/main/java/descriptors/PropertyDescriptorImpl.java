/*
 * Extends the Kotlin reflection property descriptor with a declared-const flag and an untyped
 * source pair that copies carry along. createDeclaration makes a fresh declaration that is its own
 * original. The overridden createSubstitutedCopy keeps both fields on copies made by the base
 * class. substitute builds a copy by hand: it rebuilds the getter and setter around the new
 * descriptor, carries over fields, initializer and overridden descriptors, and then sets the type
 * and an optional extension receiver.
 */
package descriptors;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor.Kind;
import kotlin.reflect.jvm.internal.impl.descriptors.ConstUtil;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertySetterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ReceiverParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.PropertyGetterDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.PropertySetterDescriptorImpl;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorFactory;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;
import kotlin.reflect.jvm.internal.impl.types.TypeUtils;

import kotlin.Pair;

import java.util.List;

public class PropertyDescriptorImpl extends kotlin.reflect.jvm.internal.impl.descriptors.impl.PropertyDescriptorImpl implements descriptors.PropertyCopyBuilder {
    /**
     * Only the declared marker; isConst also checks the current type.
     */
    private final boolean isConstFlag;
    /**
     * Kept by createSubstitutedCopy and replaced by the argument passed to substitute.
     */
    private final Pair originalSource;

    private PropertyDescriptorImpl(
            DeclarationDescriptor containingDeclaration,
            Annotations annotations,
            Modality modality,
            DescriptorVisibility visibility,
            boolean isVar,
            Name name,
            SourceElement source,
            PropertyDescriptor original,
            Kind kind,
            boolean isConstFlag,
            Pair originalSource) {
        // All six trailing base flags are false; const-ness comes from the isConst override
        // instead.
        super(containingDeclaration, original, annotations, modality, visibility,
                isVar, name, kind, source, false, false, false, false, false, false);
        this.isConstFlag = isConstFlag;
        this.originalSource = originalSource;
    }

    public static PropertyDescriptorImpl createDeclaration(
            DeclarationDescriptor containingDeclaration,
            Annotations annotations,
            Modality modality,
            DescriptorVisibility visibility,
            boolean isVar,
            Name name,
            SourceElement source,
            boolean isConstFlag) {
        // A null original makes the new descriptor its own original, which substitute tests with
        // getOriginal() == this.
        return new PropertyDescriptorImpl(
                containingDeclaration, annotations, modality, visibility,
                isVar, name, source, null, Kind.DECLARATION, isConstFlag, null);
    }

    /**
     * Reported as false for every instance of this class.
     */
    @Override
    public boolean isExpect() {
        return false;
    }

    /**
     * Keeps the const flag and original source. The source is reset to SourceElement.NO_SOURCE rather than
     * taken from this descriptor.
     */
    @Override
    protected kotlin.reflect.jvm.internal.impl.descriptors.impl.PropertyDescriptorImpl createSubstitutedCopy(
            DeclarationDescriptor newOwner,
            Modality newModality,
            DescriptorVisibility newVisibility,
            PropertyDescriptor original,
            Kind kind,
            Name newName,
            SourceElement source) {
        return new PropertyDescriptorImpl(
                newOwner,
                getAnnotations(),
                newModality,
                newVisibility,
                isVar(),
                newName,
                SourceElement.NO_SOURCE,
                original,
                kind,
                this.isConstFlag,
                this.originalSource);
    }

    /**
     * Copies this descriptor under its existing owner, name and modifiers, with newOriginalSource
     * attached. newOwner becomes the type of the extension receiver, not the containing
     * declaration.
     */
    @Override
    public PropertyCopyBuilder substitute(
            KotlinType newOwner,
            List typeParameters,
            KotlinType dispatchReceiverType,
            Pair newOriginalSource) {
        // Passing null when this descriptor is its own original makes the copy its own original
        // rather than pointing back here.
        PropertyDescriptorImpl copy = new PropertyDescriptorImpl(
                getContainingDeclaration(),
                getAnnotations(),
                getModality(),
                getVisibility(),
                isVar(),
                getName(),
                getSource(),
                getOriginal() == this ? null : getOriginal(),
                getKind(),
                this.isConstFlag,
                newOriginalSource);

        PropertyGetterDescriptorImpl getter = getGetter();
        PropertyGetterDescriptorImpl newGetter = null;
        if (getter != null) {
            // Rebuilt with the copy as owner and the old getter as original, so the new accessor
            // belongs to the copy.
            newGetter = new PropertyGetterDescriptorImpl(
                    copy,
                    getter.getAnnotations(),
                    getter.getModality(),
                    getter.getVisibility(),
                    getter.isDefault(),
                    getter.isExternal(),
                    getter.isInline(),
                    getKind(),
                    getter,
                    getter.getSource());
            newGetter.setInitialSignatureDescriptor(getter.getInitialSignatureDescriptor());
            // setType below also gives dispatchReceiverType to the property as its type, keeping
            // the getter's return type equal to it.
            newGetter.initialize(dispatchReceiverType);
        }

        PropertySetterDescriptor setter = getSetter();
        PropertySetterDescriptorImpl newSetter = null;
        if (setter != null) {
            // Built the same way as the getter and owned by the copy.
            newSetter = new PropertySetterDescriptorImpl(
                    copy,
                    setter.getAnnotations(),
                    setter.getModality(),
                    setter.getVisibility(),
                    setter.isDefault(),
                    setter.isExternal(),
                    setter.isInline(),
                    getKind(),
                    setter,
                    setter.getSource());
            newSetter.setInitialSignatureDescriptor(setter.getInitialSignatureDescriptor());
            // Reuses the old setter's single value parameter object as is.
            newSetter.initialize(setter.getValueParameters().get(0));
        }

        copy.initialize(newGetter, newSetter, getBackingField(), getDelegateField());
        copy.setSetterProjectedOut(isSetterProjectedOut());

        // Copied only when this descriptor has one, together with its matching factory.
        if (compileTimeInitializer != null) {
            copy.setCompileTimeInitializer(compileTimeInitializer, compileTimeInitializerFactory);
        }

        copy.setOverriddenDescriptors(getOverriddenDescriptors());

        ReceiverParameterDescriptor substitutedReceiver = null;
        // With no newOwner, the copy has no extension receiver.
        if (newOwner != null) {
            substitutedReceiver = DescriptorFactory.createExtensionReceiverParameterForCallable(this, newOwner, Annotations.Companion.getEMPTY());
        }
        // The dispatch receiver and context receivers come from this descriptor unchanged.
        copy.setType(dispatchReceiverType, typeParameters, getDispatchReceiverParameter(), substitutedReceiver, getContextReceiverParameters());

        return copy;
    }

    /**
     * Const requires the declared flag and a constant type. A nullable type qualifies only if the
     * KotlinBuiltIns.isString check accepts it.
     */
    @Override
    public boolean isConst() {
        // Evaluated on each call against the current type, so a copy whose type changed can stop
        // being const while keeping the flag.
        KotlinType type = getType();
        return isConstFlag && ConstUtil.canBeUsedForConstVal(type)
                && (!TypeUtils.isNullableType(type) || kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns.isString(type));
    }
}
