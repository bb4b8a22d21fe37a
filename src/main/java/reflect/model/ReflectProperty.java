package reflect.model;

/**
 * Adds const and lateinit flags to a callable, plus a Getter function type.
 */
public interface ReflectProperty extends Callable {

    interface Getter extends ReflectFunction {}

    boolean isConst();

    boolean isLateinit();

}
