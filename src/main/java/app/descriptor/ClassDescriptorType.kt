package app.descriptor

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType

/**
 * [TypedElement] implementation wrapping a [ClassDescriptor].
 */
open class ClassDescriptorType(
    private val classDescriptor: ClassDescriptor,
    root: ClassDescriptorType? = null
) : TypedElement, TypedProvider {
    /**
     * Without an explicit root, the instance is its own root.
     */
    private val root: ClassDescriptorType = root ?: this

    override fun getType(): SimpleType = classDescriptor.defaultType

    final override fun provide(): ClassDescriptor {
        return classDescriptor
    }

    /**
     * Returns `true` if other is a [ClassDescriptorType] and the backing [ClassDescriptor] is the same.
     */
    override fun equals(other: Any?): Boolean {
        // Only the descriptor is compared and root is ignored; any other type yields null, so the
        // result is false.
        return classDescriptor == (other as? ClassDescriptorType)?.classDescriptor
    }

    /**
     * Returns the hash code of the backing [ClassDescriptor].
     */
    override fun hashCode(): Int {
        // Hashes the same single field equals compares, so equal instances hash alike.
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{$type}"
    }
}
