/*
 * Runtime-retained annotation naming a class through its with element, DirectCoroutineHost by
 * default.
 */
package app.coroutine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ProvidedBy {
    Class with() default DirectCoroutineHost.class;
}
