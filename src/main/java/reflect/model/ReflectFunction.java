package reflect.model;

import kotlin.Function;

/**
 * A callable that is also a Function; isSuspend is redeclared unchanged.
 */
public interface ReflectFunction extends Callable, Function {
    @Override
    boolean isSuspend();
}
