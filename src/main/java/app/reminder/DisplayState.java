/*
 * Enumerates the three display states a schedule can take.
 */
package app.reminder;

/*
 * スケジュールの状態
 */

public enum DisplayState {
    FOREGROUND, BACKGROUND, INVISIBLE
}
