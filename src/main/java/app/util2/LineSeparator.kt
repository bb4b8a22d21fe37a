/*
 * Holds the platform line separator, read once from the system property.
 */
package app.util2

internal object LineSeparator {
    @JvmField
    val lineSeparator: String = System.getProperty("line.separator")!!
}
