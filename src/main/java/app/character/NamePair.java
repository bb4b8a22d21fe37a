package app.character;

/**
 * Fixed after construction; either value may be null.
 */
public class NamePair {
    private String first;
    private String second;

    public NamePair(String str, String str2) {
        this.first = str;
        this.second = str2;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
