package reflect.model;

import kotlin.jvm.functions.Function1;

/**
 * A property read from one object through get(obj), with getDelegate(obj) and a Function1 getter.
 */
public interface ReflectProperty1 extends ReflectProperty, Function1 {

    interface Getter1 extends ReflectProperty.Getter, Function1 {}

    Object get(Object obj);

    Object getDelegate(Object obj);

    Getter1 getGetter();

}
