package reflect.model;

import java.util.List;

public interface ReflectTypeParameter extends ReflectClassifier {
    /**
     * Raw List; this signature does not fix the element type.
     */
    List getUpperBounds();
}
