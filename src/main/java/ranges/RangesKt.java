package ranges;

import random.RandomSource;

/**
 * Static facade: every method forwards its arguments unchanged to the matching FileExtractor
 * method and adds no checks of its own.
 */
public abstract class RangesKt extends FileExtractor {
    public static int min(int first, int second) {
        return FileExtractor.min(first, second);
    }

    public static int max(int first, int second) {
        return FileExtractor.max(first, second);
    }

    public static long minLong(long first, long second) {
        return FileExtractor.minLong(first, second);
    }

    public static int getProgressionLastElement(int start, int end, int step) {
        return FileExtractor.getProgressionLastElement(start, end, step);
    }

    public static long getProgressionLastElementLong(long start, long end, long step) {
        return FileExtractor.getProgressionLastElementLong(start, end, step);
    }

    public static IntRange rangeTo(int start, int end) {
        return FileExtractor.rangeTo(start, end);
    }

    public static int sum(IntProgression intProgression, RandomSource random) {
        return FileExtractor.sum(intProgression, random);
    }

    public static IntRange step(IntRange intRange, int stepSize) {
        return FileExtractor.step(intRange, stepSize);
    }

    public static IntProgression rangeToLong(int start, int end) {
        return FileExtractor.rangeToLong(start, end);
    }
}
