/*
 * An IllegalStateException subtype that takes a message only, with no cause.
 */
package app.descriptors

class InvalidStateException(message: String) : IllegalStateException(message)
