/*
 * No method changes a field after construction. Each instance is one character expression (name,
 * path, category, folder, weight, priority and text). ExpressionManager creates them, and
 * ScenarioResult is the main reader of the package-private getters.
 */
package app.speech;

public class CharExpression {
    private final String category;
    private final String folder;
    private final String name;
    private final String path;
    private int priority;
    private final String text;
    private int weight;

    /**
     * The argument order differs from the field order. It is name, path, category, folder, weight,
     * priority, text.
     */
    CharExpression(String name, String path, String category, String folder, int weight, int priority, String text) {
        this.name = name;
        this.path = path;
        this.category = category;
        this.folder = folder;
        this.weight = weight;
        this.priority = priority;
        this.text = text;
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
