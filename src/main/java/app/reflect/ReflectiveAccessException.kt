package app.reflect

/**
 * Wrapper for IllegalAccessException.
 */
class ReflectiveAccessException(cause: IllegalAccessException) :
        Exception(cause)
