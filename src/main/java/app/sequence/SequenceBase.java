/*
 * Declares an empty package-private abstract class with no members.
 */
package app.sequence;

abstract class SequenceBase {
}
