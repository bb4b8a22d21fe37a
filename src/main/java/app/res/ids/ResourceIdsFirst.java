/*
 * Exposes one compile-time integer constant, id, on an abstract holder class.
 */
package app.res.ids;

public abstract class ResourceIdsFirst {
    public static final int id = 0x7f040110;
}
