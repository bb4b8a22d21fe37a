/*
 * Replaces each character that is not a letter or digit with an underscore.
 */
package app.text

object NameSanitizer {
    private val nonWordPattern = Regex("[^\\p{L}\\p{Digit}]")

    @JvmStatic
    fun sanitize(name: String): String = name.replace(nonWordPattern, "_")
}
