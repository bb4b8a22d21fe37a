package app.random

/**
 * The random source used when the platform offers no other.
 */
class DefaultRandomSource : RandomSource()
