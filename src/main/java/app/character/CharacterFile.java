/*
 * Pairs a name with a byte array that is copied at construction, so later writes to the caller's
 * array are not seen here; null data stays null.
 */
package app.character;

public class CharacterFile {
    private byte[] data;
    private String name;

    public CharacterFile(String name, byte[] data) {
        this.name = name;
        if (data != null) {
            this.data = data.clone();
        } else {
            this.data = null;
        }
    }

    /**
     * Returns the held array itself, so writes to it change this object's data.
     */
    public byte[] getData() {
        return this.data;
    }

    public String getName() {
        return this.name;
    }
}
