package app.speech;

/**
 * Expression record looked up by name. Every value is set only in the constructor, and
 * ExpressionManager rejects null strings before building one.
 */
public class CharExpression {
    private final String category;
    private final String folder;
    private final String name;
    private final String path;
    private int priority;
    private final String text;
    private int weight;

    CharExpression(String name2, String path2, String category2, String folder2, int weight2, int priority2, String text2) {
        this.name = name2;
        this.path = path2;
        this.category = category2;
        this.folder = folder2;
        this.weight = weight2;
        this.priority = priority2;
        this.text = text2;
    }

    String getText() {
        return this.text;
    }

    String getName() {
        return this.name;
    }

    String getCategory() {
        return this.category;
    }

    String getPath() {
        return this.path;
    }

    String getFolder() {
        return this.folder;
    }

    int getPriority() {
        return this.priority;
    }

    int getWeight() {
        return this.weight;
    }
}
