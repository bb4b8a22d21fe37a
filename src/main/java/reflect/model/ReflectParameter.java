/*
 * Describes one parameter of a callable: its kind, name, type and whether it is optional.
 */
package reflect.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.reflect.KAnnotatedElement;

public interface ReflectParameter extends KAnnotatedElement {

    enum ParameterKind {
        INSTANCE,
        EXTENSION_RECEIVER,
        VALUE;

        /**
         * Entries list built once from values().
         */
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    }

    ParameterKind getKind();

    String getName();

    ReflectType getType();

    boolean isOptional();

}
