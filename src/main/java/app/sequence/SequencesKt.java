/*
 * Collects static sequence operations in one public class. Every method forwards its arguments
 * unchanged to a static method of DbReader, which this class extends, or of FileExtractor, and
 * returns that result, so all behaviour, such as laziness and argument checks, is decided in those
 * classes. The creation methods, together with constrainOnce, go to FileExtractor; the rest go to
 * DbReader.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import app.functions.Function0;
import app.functions.Function1;

public abstract class SequencesKt extends DbReader {
    public static Iterable asIterable(BuildVersion sequence) {
        return DbReader.asIterable(sequence);
    }

    public static int count(BuildVersion sequence) {
        return DbReader.count(sequence);
    }

    /**
     * Forwards n unchanged; what a negative n does is left to DbReader.drop.
     */
    public static BuildVersion drop(BuildVersion sequence, int n) {
        return DbReader.drop(sequence, n);
    }

    public static BuildVersion filter(BuildVersion sequence, Function1 predicate) {
        return DbReader.filter(sequence, predicate);
    }

    public static BuildVersion filterNot(BuildVersion sequence, Function1 predicate) {
        return DbReader.filterNot(sequence, predicate);
    }

    public static BuildVersion filterNotNull(BuildVersion sequence) {
        return DbReader.filterNotNull(sequence);
    }

    public static Object firstOrNull(BuildVersion sequence) {
        return DbReader.firstOrNull(sequence);
    }

    public static BuildVersion map(BuildVersion sequence, Function1 transform) {
        return DbReader.map(sequence, transform);
    }

    public static BuildVersion mapNotNull(BuildVersion sequence, Function1 transform) {
        return DbReader.mapNotNull(sequence, transform);
    }

    public static BuildVersion onEach(BuildVersion sequence, Function1 action) {
        return DbReader.onEach(sequence, action);
    }

    /**
     * A List or other Iterable argument picks this overload over plus(Object) at compile time,
     * since Iterable is the more specific type; casting to Object selects the other one.
     */
    public static BuildVersion plus(BuildVersion sequence, Iterable elements) {
        return DbReader.plus(sequence, elements);
    }

    public static BuildVersion plus(BuildVersion sequence, Object element) {
        return DbReader.plus(sequence, element);
    }

    public static BuildVersion takeWhile(BuildVersion sequence, Function1 predicate) {
        return DbReader.takeWhile(sequence, predicate);
    }

    public static List toList(BuildVersion sequence) {
        return DbReader.toList(sequence);
    }

    public static List toMutableList(BuildVersion sequence) {
        return DbReader.toMutableList(sequence);
    }

    public static BuildVersion emptySequence() {
        return FileExtractor.emptySequence();
    }

    /**
     * The three generateSequence overloads differ only by argument types: a Function0 with a
     * Function1, a seed Object with a Function1, or a Function0 alone.
     */
    public static BuildVersion generateSequence(Function0 nextFunction, Function1 nextFunctionOfPrevious) {
        return FileExtractor.generateSequence(nextFunction, nextFunctionOfPrevious);
    }

    public static BuildVersion asSequence(Iterator iterator) {
        return FileExtractor.asSequence(iterator);
    }

    public static BuildVersion constrainOnce(BuildVersion sequence) {
        return FileExtractor.constrainOnce(sequence);
    }

    public static BuildVersion generateSequence(Object seed, Function1 nextFunction) {
        return FileExtractor.generateSequence(seed, nextFunction);
    }

    public static BuildVersion generateSequence(Function0 nextFunction) {
        return FileExtractor.generateSequence(nextFunction);
    }
}
