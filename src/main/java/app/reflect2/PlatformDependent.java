/*
 * Holds the fully qualified name kotlin.internal.PlatformDependent as one shared FqName, returned
 * by its getter.
 */
package app.reflect2;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public abstract class PlatformDependent {
    private static final FqName platformDependentId = new FqName("kotlin.internal.PlatformDependent");

    public static final FqName getPlatformDependentId() {
        return platformDependentId;
    }
}
