package M5;

import Q5.i_2;

/**
 * Sets and reads a property value on a target object.
 */
public interface c_2 {

    void a(Object target, i_2 property, Object value);

    Object b(Object target, i_2 property);

}
