/*
 * Contract for looking up Kotlin class descriptors by ClassId, checking whether a named class
 * exists in a package, and listing a package's classes.
 */
package app.reflect2;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;

import java.util.Collection;

public interface ClassResolver {
    ClassDescriptor resolve(ClassId classId);

    boolean isPresent(FqName fqName, Name name);

    Collection findAll(FqName fqName);
}
