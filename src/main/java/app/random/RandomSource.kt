package app.random

/**
 * A source of random numbers.
 */
abstract class RandomSource
