/*
 * Result of one scenario lookup. It is built either from a ScenarioTextResolver for XML scenarios
 * or from a Json command for HVML dry runs, plus an optional CharExpression. Getters backed by the
 * expression return null or -1 when there is none. All other getters return values fixed at
 * construction.
 */
package app.speech;

import app.talbevo.Json;

public class ScenarioResult {
    private int id;
    private int index;
    private String label;
    private Json command;
    private long delay;
    private CharExpression expression;
    private String source;
    private String text;

    ScenarioResult(int index, ScenarioTextResolver resolver, CharExpression expression) {
        this.index = index;
        // This first resolver call triggers its one-time selection, so every following resolver
        // getter reads the same Selection.
        this.text = resolver.getText();
        String str = this.text;
        if (str != null) {
            // Each literal "%n" becomes a newline, so "Hi%nthere" yields two lines.
            this.text = str.replaceAll("%n", "\n");
        }
        this.label = resolver.getSpeech();
        long delay2 = resolver.getDelay();
        // -1 covers both an unset delay and a missing selection, and either falls back to 2000 ms.
        if (delay2 == -1) {
            this.delay = 2000L;
        } else {
            this.delay = delay2;
        }
        this.source = resolver.getPath();
        this.id = resolver.getId();
        this.expression = expression;
    }

    /**
     * A command result has no selection. Index and id are -1, the strings are empty and the delay
     * is fixed at 2000 ms.
     */
    ScenarioResult(Json command, CharExpression expression) {
        this.index = -1;
        this.id = -1;
        this.label = "";
        this.command = command;
        this.text = "";
        this.delay = 2000L;
        this.source = "";
        this.expression = expression;
    }

    /**
     * Returns the expression's text. The resolved scenario text comes from getContent.
     */
    public String getText() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getText();
        }
        return null;
    }

    public long getDelay() {
        return this.delay;
    }

    public String getContent() {
        return this.text;
    }

    public String getSource() {
        return this.source;
    }

    public Json getCommand() {
        return this.command;
    }

    public String getCategory() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getCategory();
        }
        return null;
    }

    public int getId() {
        return this.id;
    }

    public String getPath() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getPath();
        }
        return null;
    }

    public String getLabel() {
        return this.label;
    }

    public String getFolder() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getFolder();
        }
        return null;
    }

    public int getPriority() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getPriority();
        }
        return -1;
    }

    public int getWeight() {
        CharExpression charExpression = this.expression;
        if (charExpression != null) {
            return charExpression.getWeight();
        }
        return -1;
    }
}
