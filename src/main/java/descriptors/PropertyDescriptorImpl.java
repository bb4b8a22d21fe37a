package descriptors;

import app.descriptors.ConstantTypeChecker;
import app.descriptors.Declaration;
import app.descriptors.DescriptorVisibility;
import app.descriptors.Leg;
import app.descriptors.Modality;
import app.descriptors.PropertyDescriptor;
import app.descriptors.PropertySetterDescriptor;
import app.descriptors.ReceiverParameterDescriptor;
import app.descriptors.ValueParameterDescriptor;
import app.descriptors.CallableDescriptor.MemberKind;
import app.text.Name;
import browser.customtabs.Annotations;
import impl.GetterDescriptorImpl;
import impl.PropertyDescriptorBase;
import impl.SetterDescriptorImpl;
import nullability.TypeUtils;
import resolve.SubstitutionUtils;
import types.ElementType;
import util.Pair2;

import java.util.List;

public class PropertyDescriptorImpl extends PropertyDescriptorBase implements descriptors.PropertyCopyBuilder {
    private final boolean isConstFlag;
    private final Pair2 originalSource;

    private PropertyDescriptorImpl(
            Declaration containingDeclaration,
            Annotations annotations,
            Modality modality,
            DescriptorVisibility visibility,
            boolean isVar,
            Name name,
            Leg source,
            PropertyDescriptor original,
            MemberKind kind,
            boolean isConstFlag,
            Pair2 originalSource) {
        super(containingDeclaration, original, annotations, modality, visibility,
                isVar, name, kind, source, false, false, false, false, false, false);
        this.isConstFlag = isConstFlag;
        this.originalSource = originalSource;
    }

    /**
     * A fresh declaration has no original and no original source, and always has kind DECLARATION.
     */
    public static PropertyDescriptorImpl createDeclaration(
            Declaration containingDeclaration,
            Annotations annotations,
            Modality modality,
            DescriptorVisibility visibility,
            boolean isVar,
            Name name,
            Leg source,
            boolean isConstFlag) {
        return new PropertyDescriptorImpl(
                containingDeclaration, annotations, modality, visibility,
                isVar, name, source, null, MemberKind.DECLARATION, isConstFlag, null);
    }

    @Override
    public boolean isExpect() {
        return false;
    }

    /**
     * Keeps the const flag and original source. The source is reset to Leg.instance rather than
     * taken from this descriptor.
     */
    @Override
    protected PropertyDescriptorBase createSubstitutedCopy(
            Declaration newOwner,
            Modality newModality,
            DescriptorVisibility newVisibility,
            PropertyDescriptor original,
            MemberKind kind,
            Name newName) {
        return new PropertyDescriptorImpl(
                newOwner,
                getAnnotations(),
                newModality,
                newVisibility,
                isVar(),
                newName,
                Leg.instance,
                original,
                kind,
                this.isConstFlag,
                this.originalSource);
    }

    /**
     * Builds an unsubstituted copy, then re-creates the getter and setter owned by the copy. This
     * order matters: the accessors need the copy as their owner before copy.initialize can receive
     * them.
     */
    @Override
    public PropertyCopyBuilder substitute(
            ElementType newOwner,
            List typeParameters,
            ElementType dispatchReceiverType,
            Pair2 newOriginalSource) {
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

        GetterDescriptorImpl getter = getGetter();
        GetterDescriptorImpl newGetter = null;
        if (getter != null) {
            // The old getter is passed as the new getter's original. The accessor kind follows the
            // property's kind, not the getter's.
            newGetter = new GetterDescriptorImpl(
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
            newGetter.initialize(dispatchReceiverType);
        }

        PropertySetterDescriptor setter = getSetter();
        SetterDescriptorImpl newSetter = null;
        if (setter != null) {
            newSetter = new SetterDescriptorImpl(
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
            newSetter.setInitialSignatureDescriptor(newSetter.getInitialSignatureDescriptor());
            // Relies on a setter always having exactly one value parameter.
            newSetter.initialize((ValueParameterDescriptor) setter.getValueParameters().get(0));
        }

        copy.initialize(newGetter, newSetter, getBackingField(), getDelegateField());
        copy.setSetterProjectedOut(isSetterProjectedOut());

        // Copied only when set, so a copy of a property without an initializer keeps its own
        // default.
        if (compileTimeInitializer != null) {
            copy.setCompileTimeInitializer(compileTimeInitializer);
        }

        copy.setOverriddenDescriptors(getOverriddenDescriptors());

        ReceiverParameterDescriptor substitutedReceiver = null;
        // The receiver is substituted only when a new owner is given. Otherwise null is passed on.
        if (newOwner != null) {
            substitutedReceiver = SubstitutionUtils.substituteReceiver(this, newOwner, Annotations.Companion.getEmpty());
        }
        copy.setType(dispatchReceiverType, getTypeParameters(), getDispatchReceiverParameter(), substitutedReceiver);

        return copy;
    }

    /**
     * Const requires the declared flag and a constant type. A nullable type qualifies only if the
     * b_2.L0 check accepts it.
     */
    @Override
    public boolean isConst() {
        ElementType type = getType();
        return isConstFlag && ConstantTypeChecker.isConstantType(type)
                && (!TypeUtils.isNullable(type) || kotlin.reflect.jvm.internal.impl.builtins.b_2.L0(type));
    }
}
