package reflect.model;

import kotlin.reflect.KClassifier;
import java.util.List;

/**
 * A type parameter, seen as a classifier, that exposes its list of upper bounds.
 */
public interface ReflectTypeParameter extends KClassifier {
    List getUpperBounds();
}
