package app.descriptors

/**
 * True only for final classes that are not enum classes.
 */
fun ClassDescriptor.isFinalNonEnum(): Boolean {
  return modality == Modality.FINAL && kind != ClassKind.ENUM_CLASS
}
