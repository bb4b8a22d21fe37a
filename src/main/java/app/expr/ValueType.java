/*
 * Kinds of value an operand reports; Condition chooses comparisons from them.
 */
package app.expr;

public enum ValueType {
    Boolean,
    Number,
    String,
}
