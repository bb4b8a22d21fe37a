/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package app.character;

public class CharacterLoadException extends Exception {
    public CharacterLoadException (String message) {
        super(message);
    }
}
