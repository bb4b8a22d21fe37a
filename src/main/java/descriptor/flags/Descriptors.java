/*
 * Packs booleans and protobuf enum values into bit fields of one int flags word and reads them
 * back. Each Descriptor holds a shift and a bit width, and the factories place a new field
 * directly after a predecessor, so the static fields form chains that lay out the word. Several
 * chains branch from the same predecessor, so their fields reuse the same bit positions as
 * alternative layouts. combineFlags builds one word by OR-ing six of these fields.
 */
package descriptor.flags;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;
import kotlin.reflect.jvm.internal.impl.protobuf.Internal;

public abstract class Descriptors {
    /**
     * The six fields do not overlap: bit 0, the first enum field after it, the second enum field
     * after that, then three single bits after the second enum field. Example: if visibility took
     * bits 1 to 3 and modality bits 4 to 5, flag1 would land in bit 6 and flag3 in bit 8. A null
     * enum argument throws from getNumber.
     */
    public static int combineFlags(boolean isProtoB, ProtoBuf.Visibility v, ProtoBuf.Modality m, boolean flag1, boolean flag2, boolean flag3) {
        return boolFlagTwo.encodeBoolean(isProtoB)
                | enumFlagTwo.encode(m)
                | enumFlagOne.encode(v)
                | boolFlagFour.encodeBoolean(flag1)
                | boolFlagFive.encodeBoolean(flag2)
                | boolFlagSix.encodeBoolean(flag3);
    }

    private static class EnumDescriptor extends Descriptor {
        private final Internal.EnumLite[] values;

        public EnumDescriptor(int shift, Internal.EnumLite[] values) {
            super(shift, computeBits(values));
            this.values = values;
        }

        /**
         * The width is the number of bits needed for the highest index, count minus 1. Example: 6
         * values give 5, binary 101, whose top set bit is bit 2, so 3 bits; 4 values give 3 and 2
         * bits. A one-value enum still gets 1 bit rather than 0.
         */
        private static int computeBits(Object[] values) {
            int maxVal = values.length - 1;
            if (maxVal == 0) return 1;

            for (int i = 31; i >= 0; --i) {
                if ((maxVal & (1 << i)) != 0) {
                    return i + 1;
                }
            }
            throw new IllegalStateException("Empty enum: " + values.getClass());
        }

        @Override
        public int encode(Object value) {
            return this.encodeEnum((Internal.EnumLite) value);
        }

        @Override
        public Internal.EnumLite decode(int flags) {
            // Masks out just this field's bits and shifts them down to get the stored number.
            // Example: shift 1, width 3 and flags 0b1011 give mask 0b1110, masked 0b1010, value 5.
            int bitMask = (1 << this.bitWidth) - 1;
            int shiftedValue = (flags & (bitMask << this.shift)) >> this.shift;

            // Matches on the protobuf number, the same value encodeEnum writes, not on the
            // ordinal; a stored number that no value carries yields null.
            for (Internal.EnumLite value : this.values) {
                if (value.getNumber() == shiftedValue) {
                    return value;
                }
            }
            return null;
        }

        public int encodeEnum(Internal.EnumLite value) {
            return value.getNumber() << this.shift;
        }
    }

    public static class BooleanDescriptor extends Descriptor {
        public BooleanDescriptor(int shift) {
            super(shift, 1);
        }

        @Override
        public int encode(Object value) {
            return encodeBoolean((Boolean) value);
        }

        @Override
        public Boolean decode(int flags) {
            // Tests only the single bit at shift; all other bits of flags are ignored.
            return (flags & (1 << this.shift)) != 0;
        }

        public int encodeBoolean(Boolean value) {
            // A null Boolean throws on unboxing; false contributes no bits.
            return value ? (1 << this.shift) : 0;
        }
    }

    public static abstract class Descriptor {
        public final int shift;
        public final int bitWidth;

        /**
         * Private, so only the nested subclasses can call it; new fields are placed through the
         * factories below.
         */
        private Descriptor(int shift, int bitWidth) {
            this.shift = shift;
            this.bitWidth = bitWidth;
        }

        public static Descriptor enumDescriptor(Descriptor prev, Internal.EnumLite[] values) {
            // Starts right after prev's last bit. Example: prev at shift 0 with width 1 puts this
            // field at shift 1.
            int shift = prev.shift + prev.bitWidth;
            return new EnumDescriptor(shift, values);
        }

        public static BooleanDescriptor booleanDescriptor(Descriptor prev) {
            int shift = prev.shift + prev.bitWidth;
            return new BooleanDescriptor(shift);
        }

        public static BooleanDescriptor emptyBooleanDescriptor() {
            return new BooleanDescriptor(0);
        }

        public abstract Object decode(int flags);

        public abstract int encode(Object value);
    }

    /**
     * Static fields initialize in textual order and each factory call reads its predecessor, so a
     * field must stay declared below the one it chains from; otherwise the predecessor is still
     * null and initialization throws. boolFlagOne and boolFlagTwo both occupy bit 0.
     */
    public static final BooleanDescriptor boolFlagOne = Descriptor.emptyBooleanDescriptor();
    public static final BooleanDescriptor boolFlagTwo = Descriptor.emptyBooleanDescriptor();

    public static final Descriptor enumFlagOne = Descriptor.enumDescriptor(boolFlagTwo, ProtoBuf.Visibility.values());
    public static final Descriptor enumFlagTwo = Descriptor.enumDescriptor(enumFlagOne, ProtoBuf.Modality.values());
    public static final Descriptor enumFlagThree = Descriptor.enumDescriptor(enumFlagTwo, ProtoBuf.Class.Kind.values());

    public static final BooleanDescriptor intFlagOne = Descriptor.booleanDescriptor(enumFlagThree);
    public static final BooleanDescriptor intFlagTwo = Descriptor.booleanDescriptor(intFlagOne);
    public static final BooleanDescriptor intFlagThree = Descriptor.booleanDescriptor(intFlagTwo);
    public static final BooleanDescriptor intFlagFour = Descriptor.booleanDescriptor(intFlagThree);
    public static final BooleanDescriptor intFlagFive = Descriptor.booleanDescriptor(intFlagFour);
    /**
     * Chains from enumFlagOne, so this bit shares its position with the start of enumFlagTwo.
     */
    public static final BooleanDescriptor intFlagSix = Descriptor.booleanDescriptor(enumFlagOne);

    /**
     * Chains from enumFlagTwo, so it starts at the same bit as enumFlagThree; the run from
     * intFlagSeven and the run from intFlagFourteen both begin right after it.
     */
    public static final Descriptor enumFlagFour = Descriptor.enumDescriptor(enumFlagTwo, ProtoBuf.MemberKind.values());

    public static final BooleanDescriptor intFlagSeven = Descriptor.booleanDescriptor(enumFlagFour);
    public static final BooleanDescriptor intFlagEight = Descriptor.booleanDescriptor(intFlagSeven);
    public static final BooleanDescriptor intFlagNine = Descriptor.booleanDescriptor(intFlagEight);
    public static final BooleanDescriptor intFlagTen = Descriptor.booleanDescriptor(intFlagNine);
    public static final BooleanDescriptor intFlagEleven = Descriptor.booleanDescriptor(intFlagTen);
    public static final BooleanDescriptor intFlagTwelve = Descriptor.booleanDescriptor(intFlagEleven);
    public static final BooleanDescriptor intFlagThirteen = Descriptor.booleanDescriptor(intFlagTwelve);
    public static final BooleanDescriptor intFlagFourteen = Descriptor.booleanDescriptor(enumFlagFour);
    public static final BooleanDescriptor intFlagFifteen = Descriptor.booleanDescriptor(intFlagFourteen);
    public static final BooleanDescriptor intFlagSixteen = Descriptor.booleanDescriptor(intFlagFifteen);
    public static final BooleanDescriptor intFlagSeventeen = Descriptor.booleanDescriptor(intFlagSixteen);
    public static final BooleanDescriptor intFlagEighteen = Descriptor.booleanDescriptor(intFlagSeventeen);
    public static final BooleanDescriptor intFlagNineteen = Descriptor.booleanDescriptor(intFlagEighteen);
    public static final BooleanDescriptor intFlagTwenty = Descriptor.booleanDescriptor(intFlagNineteen);
    public static final BooleanDescriptor intFlagTwentyOne = Descriptor.booleanDescriptor(intFlagTwenty);
    public static final BooleanDescriptor intFlagTwentyTwo = Descriptor.booleanDescriptor(intFlagTwentyOne);

    /**
     * Bit 1, the same position where enumFlagOne starts.
     */
    public static final BooleanDescriptor boolFlagThree = Descriptor.booleanDescriptor(boolFlagTwo);
    public static final BooleanDescriptor intFlagTwentyThree = Descriptor.booleanDescriptor(boolFlagThree);
    public static final BooleanDescriptor intFlagTwentyFour = Descriptor.booleanDescriptor(intFlagTwentyThree);

    public static final BooleanDescriptor boolFlagFour = Descriptor.booleanDescriptor(enumFlagTwo);
    public static final BooleanDescriptor boolFlagFive = Descriptor.booleanDescriptor(boolFlagFour);
    public static final BooleanDescriptor boolFlagSix = Descriptor.booleanDescriptor(boolFlagFive);

    /**
     * Two more chains start at bit 0: intFlagTwentyFive and intFlagTwentySix at bits 0 and 1, and
     * intFlagTwentySeven at bit 0.
     */
    public static final BooleanDescriptor intFlagTwentyFive = Descriptor.emptyBooleanDescriptor();
    public static final BooleanDescriptor intFlagTwentySix = Descriptor.booleanDescriptor(intFlagTwentyFive);
    public static final BooleanDescriptor intFlagTwentySeven = Descriptor.emptyBooleanDescriptor();
}
