package serialization.encoding

import kotlinx.serialization.DeserializationStrategy as CoroutineHost
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder as Identifiable

/**
 * Element reads ignore descriptor and index: each typed element call reads the next value of that
 * type, so subclasses implement only the primitive reads.
 */
abstract class AbstractTaggedDecoder : Identifiable, CompositeDecoder {
    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeByte(): Byte

    /**
     * Final so an element read can never differ from the matching primitive read.
     */
    final override fun decodeByteElement(descriptor: SerialDescriptor, index: Int): Byte = decodeByte()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeShort(): Short

    final override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short = decodeShort()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeFloat(): Float

    final override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float = decodeFloat()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeDouble(): Double

    final override fun decodeDoubleElement(descriptor: SerialDescriptor, index: Int): Double = decodeDouble()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeBoolean(): Boolean

    final override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean = decodeBoolean()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeChar(): Char

    final override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char = decodeChar()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeString(): String

    final override fun decodeStringElement(descriptor: SerialDescriptor, index: Int) = decodeString()

    /**
     * Extension point: decoder implementation should decode only value of that type.
     */
    abstract override fun decodeInt(): Int

    final override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int = decodeInt()

    /**
     * Extension point: decoder implementation should decode only value of this type.
     */
    abstract override fun decodeLong(): Long

    final override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long = decodeLong()

    /**
     * Called if [decodeNotNullMark] returned value `false` to indicate that encoded value is `null`.
     */
    abstract override fun decodeNull(): Nothing?

    abstract override fun <T> decodeSerializableValue(deserializer: CoroutineHost<T>): T

    /**
     * The default ignores previousValue and decodes a fresh value. Override to merge into an
     * existing one.
     */
    open fun <T : Any?> decodeSerializableValuePolymorphic(deserializer: CoroutineHost<T>, previousValue: T?): T {
        return decodeSerializableValue(deserializer)
    }

    /**
     * Returns `false` when the encoded value is `null`.
     */
    abstract override fun decodeNotNullMark(): Boolean

    // Element decoding
    override fun <T : Any?> decodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: CoroutineHost<T>,
        previousValue: T?
    ): T {
        // Routed through the polymorphic hook so a subclass override applies to every element.
        return decodeSerializableValuePolymorphic(deserializer, previousValue)
    }

    final override fun <T : Any> decodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        deserializer: CoroutineHost<T?>,
        previousValue: T?
    ): T? {
        // The null mark is read only when the deserializer's descriptor is non-nullable. A
        // nullable deserializer handles null itself, so no mark is consumed. When read, the mark
        // comes before the value.
        return if (!deserializer.descriptor.isNullable && !decodeNotNullMark()) decodeNull() else {
            decodeSerializableValuePolymorphic(deserializer, previousValue)
        }
    }
}
