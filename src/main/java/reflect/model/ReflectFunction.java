package reflect.model;

/**
 * A callable that is also a w5.h_2; isSuspend is redeclared unchanged.
 */
public interface ReflectFunction extends Callable, w5.h_2 {
    @Override
    boolean isSuspend();
}
