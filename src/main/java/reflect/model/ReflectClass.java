/*
 * Describes a reflected class: its members, its simple and qualified names, and isInstance to test
 * an object against it.
 */
package reflect.model;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KDeclarationContainer;
import java.util.Collection;

public interface ReflectClass extends KDeclarationContainer, KAnnotatedElement, KClassifier {
    Collection getMembers();

    String getSimpleName();

    String getQualifiedName();

    boolean isInstance(Object obj);
}
