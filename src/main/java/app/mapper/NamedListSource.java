/*
 * Contract that returns a List for a given name.
 */
package app.mapper;

import java.util.List;

public interface NamedListSource {
    List listFor(String name);
}
