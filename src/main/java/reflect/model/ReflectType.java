package reflect.model;

import java.util.List;

public interface ReflectType extends ReflectAnnotatedElement {
    List getArguments();

    /**
     * Both ReflectClass and ReflectTypeParameter are classifiers; check which one you get.
     */
    ReflectClassifier getClassifier();

    boolean isMarkedNullable();
}
