package app.model2;

/**
 * A name with a count, such as a zodiac sign with its fortune ranking.
 */
public class NameCount {
    private final String name;
    private final int count;

    public NameCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
