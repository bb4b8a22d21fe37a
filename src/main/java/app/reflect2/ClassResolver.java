package app.reflect2;

import app.descriptors.ClassDescriptor;
import app.text.ClassId;
import app.text.FqName;
import app.text.Name;

import java.util.Collection;

/**
 * Looks up class descriptors by ClassId, or by package and name.
 */
public interface ClassResolver {
    ClassDescriptor resolve(ClassId classId);

    boolean isPresent(FqName fqName, Name name);

    Collection findAll(FqName fqName);
}
