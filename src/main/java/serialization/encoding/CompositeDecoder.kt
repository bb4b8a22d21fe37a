/*
 * Declares element-wise reading of one structure. Each typed read names the structure's descriptor
 * and the element's index. Nested values, nullable or not, go through a deserializer with an
 * optional previous value, and endStructure closes the structure. AbstractTaggedDecoder implements
 * every typed element read by calling its matching single-value decode, so there the descriptor
 * and index are ignored.
 */
package serialization.encoding

import kotlinx.serialization.DeserializationStrategy as CoroutineHost
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.modules.SerializersModule

interface CompositeDecoder {

    fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean

    fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte

    fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char

    fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double

    fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float

    fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int

    fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long

    fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: CoroutineHost<T?>,
        previousValue: T?
    ): T?

    fun <T : Any?> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: CoroutineHost<T>,
        previousValue: T? = null
    ): T

    fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short

    fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String

    fun endStructure(descriptor: SerialDescriptor)

    val serializersModule: SerializersModule

    /**
     * Returns -1 unless an implementation overrides it, and no collection can have -1 as its size.
     */
    fun decodeCollectionSize(descriptor: SerialDescriptor): Int = -1

    fun decodeSequentially(): Boolean = false

    fun decodeElementIndex(descriptor: SerialDescriptor): Int
}
