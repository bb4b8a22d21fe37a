/*
 * Abstract class with no members; it declares only the type.
 */
package app.mapper;

public abstract class PropertyKindSwitchMap {
}
