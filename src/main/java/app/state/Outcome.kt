/*
 * Success or failure results, whose text and hash come from class names.
 */
package app.state

sealed class Outcome {
    override fun hashCode(): Int = toString().hashCode()

    override fun toString(): String = this::class.simpleName!!

    object Success : Outcome()

    object Failure : Outcome()
}
