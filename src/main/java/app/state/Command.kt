/*
 * Start, stop, pause and resume commands, usable wherever an Outcome is.
 */
package app.state

sealed class Command : Outcome() {
    object Start : Command()
    object Stop : Command()

    object Pause : Command()
    object Resume : Command()
}
