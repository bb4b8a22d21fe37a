package reflect.model;

import java.util.Collection;

/**
 * Class model: a declaration container, annotated element and classifier at once.
 */
public interface ReflectClass extends ReflectDeclarationContainer, ReflectAnnotatedElement, ReflectClassifier {
    Collection getMembers();

    String getSimpleName();

    String getQualifiedName();

    boolean isInstance(Object obj);
}
