/*
 * The three value kinds a collector variable can hold, one per key.
 */
package app.collector;

public enum ValueType {
	Boolean, Number, String
}
