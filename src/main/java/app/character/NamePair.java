/*
 * Holds two strings fixed by the constructor; there are no setters, so both stay as given, null
 * included.
 */
package app.character;

public class NamePair {
    private String first;
    private String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
