package bubble

/**
 * What tapping the deck header's location bubble opens: nothing, the location (GPS) settings or
 * the home place setting.
 */
enum class DeckHeaderAction {
    NONE,
    GPS_SETTING,
    HOME_SETTING
}
