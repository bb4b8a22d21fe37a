/*
 * Lists class modalities. fromFlags picks ABSTRACT over OPEN, then FINAL, and never returns
 * SEALED.
 */
package app.descriptors

enum class Modality {
    FINAL,
    SEALED,
    OPEN,
    ABSTRACT;

    companion object {
        fun fromFlags(isAbstract: Boolean, isOpen: Boolean): Modality =
                if (isAbstract) ABSTRACT else if (isOpen) OPEN else FINAL
    }
}
