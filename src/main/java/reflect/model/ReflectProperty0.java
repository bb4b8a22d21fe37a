package reflect.model;

public interface ReflectProperty0 extends ReflectProperty, J5.a_2 {

    interface Getter0 extends ReflectProperty.Getter, J5.a_2 {}

    /**
     * Reads the value with no receiver, unlike get(Object) in ReflectProperty1.
     */
    Object get();

    Getter0 getGetter();

}
