/*
 * Holds one String, set only in the constructor and returned by getValue.
 */
package app.model;

public class TextHolder {
    private String value;

    public TextHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
