/*
 * Table row pairing an icon, a string resource and a header action.
 */
package bubble

internal data class CurrentLocationDataX(
        val iconImageId: Int,
        /** @StringRes */
        val text: Int,
        val actionType: DeckHeaderAction
)
