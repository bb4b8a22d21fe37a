/*
 * Two callbacks over a target and a KProperty: one takes a value, the other returns one.
 */
package M5;

import kotlin.reflect.KProperty;

public interface c_2 {

    void a(Object target, KProperty property, Object value);

    Object b(Object target, KProperty property);

}
