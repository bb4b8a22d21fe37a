/*
 * Tests for final classes other than enum classes, using the imported reflection Modality rather
 * than this package's own.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality

fun ClassDescriptor.isFinalNonEnum(): Boolean {
  return modality == Modality.FINAL && kind != ClassKind.ENUM_CLASS
}
