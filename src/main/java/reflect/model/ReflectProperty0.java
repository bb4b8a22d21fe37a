package reflect.model;

import kotlin.jvm.functions.Function0;

/**
 * A property read without an argument through get(), with a Function0 getter.
 */
public interface ReflectProperty0 extends ReflectProperty, Function0 {

    interface Getter0 extends ReflectProperty.Getter, Function0 {}

    Object get();

    Getter0 getGetter();

}
