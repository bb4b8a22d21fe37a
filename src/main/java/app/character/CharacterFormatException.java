/*
 * Checked exception whose only constructor passes a message to Exception.
 */
package app.character;

public class CharacterFormatException extends Exception {

    public CharacterFormatException (String message) {
        super(message);
    }
}
