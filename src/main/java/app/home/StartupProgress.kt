/*
 * Lists the stages of a startup flow, each paired with the string it is stored under, and maps a
 * stored string back to its stage.
 */
package app.home

enum class StartupProgress(val value: String) {
    PROGRESS_NONE("none"),
    PROGRESS_ACCEPT_POLICY("accept_policy"),
    PROGRESS_SELECT_CHAR("select_char"),
    PROGRESS_INPUT_NAME("input_name"),
    PROGRESS_INPUT_PROFILE("input_profile"),
    PROGRESS_THREE_ITEM_000("three_item_000"),
    PROGRESS_THREE_ITEM_001("three_item_001"),
    PROGRESS_THREE_ITEM_010("three_item_010"),
    PROGRESS_THREE_ITEM_011("three_item_011"),
    PROGRESS_THREE_ITEM_100("three_item_100"),
    PROGRESS_THREE_ITEM_101("three_item_101"),
    PROGRESS_THREE_ITEM_110("three_item_110"),
    PROGRESS_THREE_ITEM_111("three_item_111"),
    PROGRESS_FINISH_STARTUP("finish_startup");

    companion object {
        /**
         * A string that matches no entry throws IllegalArgumentException instead of falling back
         * to some stage.
         */
        fun fromValue(value: String): StartupProgress = entries.find { it.value == value }
            ?: throw IllegalArgumentException()
    }
}
