/*
 * Looks up an enum constant by exact name through raw Enum.valueOf.
 */
package app.meta;

abstract class EnumUtils
{
    public static Object enumValueOf(Class enumType, String name) {
        return Enum.valueOf(enumType, name);
    }
}
