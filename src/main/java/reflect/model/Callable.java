/*
 * Declares what a reflected callable exposes: two ways to invoke it (positional arguments through
 * call, or a map through callBy), its signature, and its visibility and modifier flags.
 */
package reflect.model;

import app.reflect.ReflectiveAccessException;
import kotlin.reflect.KAnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public interface Callable extends KAnnotatedElement {
    Object call(Object... args);

    Object callBy(Map map) throws ReflectiveAccessException, InstantiationException, InvocationTargetException;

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
