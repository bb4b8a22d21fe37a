/*
 * Runtime-retained annotation holding one discriminator string, readable through reflection.
 */
package json.serializers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Discriminated {
    String discriminator();
}
