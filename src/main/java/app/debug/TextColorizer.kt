/*
 * Colors a debug log line: colorize reads the TextView's text, pickPair chooses a text and
 * background pair, and both colors are applied to the view. Rules are tested top to bottom and the
 * first match wins, so their order decides overlapping cases. Text matching no rule gets black on
 * white.
 */
package app.debug

import android.graphics.Color
import android.widget.TextView

abstract class TextColorizer {

    /**
     * The defaults are black text on white, so each rule overrides only one of the two colors and
     * keeps the other default.
     */
    private data class ColorPair(
        val textColor: Int = Color.BLACK,
        val bgColor: Int = Color.WHITE
    )

    companion object {
        @JvmStatic
        fun colorize(textView: TextView) {
            val colors = pickPair(textView.text.toString())
            textView.setTextColor(colors.textColor)
            textView.setBackgroundColor(colors.bgColor)
        }

        private fun pickPair(src: String): ColorPair = when {
            // Fail is checked first, so a line such as "Location Fail" turns red, not green.
            src.contains("Fail") ->
                ColorPair(textColor = Color.RED)

            src.contains("LOCATION") || src.contains("Location") ->
                ColorPair(textColor = Color.GREEN)

            src.contains("SH_") ->
                ColorPair(textColor = Color.MAGENTA)

            // UserSpeak must stay above Speak: any text containing UserSpeak also contains Speak,
            // so swapping them would color UserSpeak lines blue.
            src.contains("UserSpeak") ->
                ColorPair(textColor = Color.rgb(160, 0, 64))

            src.contains("Speak") ->
                ColorPair(textColor = Color.BLUE)

            src.contains("Habit") ->
                ColorPair(textColor = Color.rgb(160, 160, 30))

            src.contains("Listen") ->
                ColorPair(textColor = Color.rgb(32, 0, 128))

            src.contains("[Sotopar]") ->
                ColorPair(textColor = Color.parseColor("purple"))

            src.contains("[PutdownSuspend]") ->
                ColorPair(bgColor = Color.parseColor("#edffed"))

            src.contains("# service onCreate") ->
                ColorPair(bgColor = Color.LTGRAY)

            // The regex may match anywhere in the text, so Awareness text containing "TRUE" or
            // "FALSE" is skipped.
            src.contains("[Awareness]") && !("TRUE|FALSE".toRegex().containsMatchIn(src)) ->
                ColorPair(bgColor = Color.parseColor("#7fffd4"))

            else -> ColorPair()
        }
    }

}
