/*
 * Contract for binding ElementTypes to ClassDescriptors, describing and looking up descriptors,
 * merging a collection into one ElementType, and reporting enabled state.
 */
package app.mapper;

import java.util.Collection;

import app.types.ElementType;

import app.descriptors.ClassDescriptor;

public interface TypeMapper {
    void bind(ElementType aTypeVariableName, ClassDescriptor wildcardTypeName);

    String describe(ClassDescriptor annotationSpec);

    ElementType combine(Collection collection);

    boolean isEnabled();

    Object lookup(ClassDescriptor className);
}
