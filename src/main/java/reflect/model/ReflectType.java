package reflect.model;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import java.util.List;

/**
 * A reflected type: its classifier, its type arguments and whether it is marked nullable.
 */
public interface ReflectType extends KAnnotatedElement {
    List getArguments();

    KClassifier getClassifier();

    boolean isMarkedNullable();
}
