package reflect.model;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * call passes arguments by position; callBy passes them as a map.
 */
public interface Callable extends ReflectAnnotatedElement {
    Object call(Object... args);

    Object callBy(Map map) throws R5.a_2, InstantiationException, InvocationTargetException;

    String getName();

    List getParameters();

    ReflectType getReturnType();

    List getTypeParameters();

    Visibility getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    boolean isSuspend();
}
