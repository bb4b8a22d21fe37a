/*
 * Resolved location bubble: icon, display text, loading flag and header action.
 */
package bubble

class LocationBubbleData(
    val iconImageId: Int,
    val locationText: String,
    val showLoading: Boolean,
    var actionType: DeckHeaderAction
)
