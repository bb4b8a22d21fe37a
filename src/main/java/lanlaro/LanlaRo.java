/*
 * Plain enum with exactly three constants: NONE, SPEAK_INCLUDE, DISPLAY_ONLY.
 */
package lanlaro;

public enum LanlaRo {
    NONE,
    SPEAK_INCLUDE,
    DISPLAY_ONLY
}
