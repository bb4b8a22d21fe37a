/*
 * Gives Java callers short static names for Kotlin range helpers.
 */
package ranges;

import kotlin.random.Random;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Static facade: every method forwards its arguments unchanged to the matching kotlin.ranges
 * function and adds no checks of its own.
 */
public abstract class RangesKt {
    public static int min(int first, int second) {
        return kotlin.ranges.RangesKt.coerceAtMost(first, second);
    }

    public static int max(int first, int second) {
        return kotlin.ranges.RangesKt.coerceAtLeast(first, second);
    }

    public static long minLong(long first, long second) {
        return kotlin.ranges.RangesKt.coerceAtMost(first, second);
    }

    /**
     * Returns the last value actually reached stepping from start toward end, e.g. (1, 8, 3) gives
     * 7; the progression iterators need this value as their last.
     */
    public static int getProgressionLastElement(int start, int end, int step) {
        return kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, end, step);
    }

    public static long getProgressionLastElementLong(long start, long end, long step) {
        return kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, end, step);
    }

    public static IntRange rangeTo(int start, int end) {
        return new IntRange(start, end);
    }

    /**
     * Returns one element of the range chosen by random; Kotlin throws when the range is empty.
     */
    public static int sum(IntRange intProgression, Random random) {
        return kotlin.ranges.RangesKt.random(intProgression, random);
    }

    /**
     * Kotlin requires a positive stepSize and keeps the progression's direction, so a descending
     * progression stays descending.
     */
    public static IntProgression step(IntProgression intRange, int stepSize) {
        return kotlin.ranges.RangesKt.step(intRange, stepSize);
    }

    public static IntProgression rangeToLong(int start, int end) {
        // Builds a descending progression with step -1, e.g. (5, 2) gives 5, 4, 3, 2.
        return kotlin.ranges.RangesKt.downTo(start, end);
    }
}
