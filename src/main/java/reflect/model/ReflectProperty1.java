package reflect.model;

public interface ReflectProperty1 extends ReflectProperty, J5.l_2 {

    interface Getter1 extends ReflectProperty.Getter, J5.l_2 {}

    /**
     * Reads the property's value on the given receiver object.
     */
    Object get(Object obj);

    Object getDelegate(Object obj);

    Getter1 getGetter();

}
