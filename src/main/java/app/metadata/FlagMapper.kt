/*
 * Converts protobuf metadata enum values into the descriptor-level enums used by Kotlin
 * reflection. The four nullable mappers fall back to a default for null or unlisted values:
 * private visibility, plain class, declaration kind and final modality. Variance and projection
 * take non-null values and list every constant, so there is no fallback; a star projection has no
 * matching variance and throws. Each mapper is a pure function with no state.
 */
package app.metadata

import app.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor as CallableDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibilities
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Class.Kind as ProtoClassKind
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.MemberKind as ProtoMemberKind
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Modality as ProtoModality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Type.Argument.Projection as ProtoProjection
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.TypeParameter.Variance as ProtoVariance
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.Visibility as ProtoVisibility
import kotlin.reflect.jvm.internal.impl.types.Variance

object FlagMapper {

    /**
     * Null or an unlisted value becomes PRIVATE, the most restrictive visibility.
     */
    fun mapVisibility(proto: ProtoVisibility?): DescriptorVisibility {
        return when (proto) {
            ProtoVisibility.PRIVATE -> DescriptorVisibilities.PRIVATE
            ProtoVisibility.PRIVATE_TO_THIS -> DescriptorVisibilities.PRIVATE_TO_THIS
            ProtoVisibility.PROTECTED -> DescriptorVisibilities.PROTECTED
            ProtoVisibility.INTERNAL -> DescriptorVisibilities.INTERNAL
            ProtoVisibility.PUBLIC -> DescriptorVisibilities.PUBLIC
            ProtoVisibility.LOCAL -> DescriptorVisibilities.LOCAL
            else -> DescriptorVisibilities.PRIVATE
        }
    }

    /**
     * Both OBJECT and COMPANION_OBJECT map to ClassKind.OBJECT, so the companion distinction is
     * lost here; null gives CLASS.
     */
    fun mapClassKind(kind: ProtoClassKind?): ClassKind {
        return when (kind) {
            ProtoClassKind.CLASS -> ClassKind.CLASS
            ProtoClassKind.INTERFACE -> ClassKind.INTERFACE
            ProtoClassKind.ENUM_CLASS -> ClassKind.ENUM_CLASS
            ProtoClassKind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
            ProtoClassKind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
            ProtoClassKind.OBJECT, ProtoClassKind.COMPANION_OBJECT -> ClassKind.OBJECT
            else -> ClassKind.CLASS
        }
    }

    /**
     * Null or an unlisted kind is treated as a plain DECLARATION.
     */
    fun mapMemberKind(kind: ProtoMemberKind?): CallableDescriptor.Kind {
        return when (kind) {
            ProtoMemberKind.DECLARATION -> CallableDescriptor.Kind.DECLARATION
            ProtoMemberKind.FAKE_OVERRIDE -> CallableDescriptor.Kind.FAKE_OVERRIDE
            ProtoMemberKind.DELEGATION -> CallableDescriptor.Kind.DELEGATION
            ProtoMemberKind.SYNTHESIZED -> CallableDescriptor.Kind.SYNTHESIZED
            else -> CallableDescriptor.Kind.DECLARATION
        }
    }

    /**
     * Null or an unlisted modality gives FINAL.
     */
    fun mapModality(modality: ProtoModality?): Modality {
        return when (modality) {
            ProtoModality.FINAL -> Modality.FINAL
            ProtoModality.OPEN -> Modality.OPEN
            ProtoModality.ABSTRACT -> Modality.ABSTRACT
            ProtoModality.SEALED -> Modality.SEALED
            else -> Modality.FINAL
        }
    }

    /**
     * Every constant is listed, so no else branch is needed.
     */
    fun mapVariance(variance: ProtoVariance): Variance = when (variance) {
        ProtoVariance.IN -> Variance.IN_VARIANCE
        ProtoVariance.OUT -> Variance.OUT_VARIANCE
        ProtoVariance.INV -> Variance.INVARIANT
    }

    fun mapProjection(projection: ProtoProjection): Variance =
        when (projection) {
            ProtoProjection.IN -> Variance.IN_VARIANCE
            ProtoProjection.OUT -> Variance.OUT_VARIANCE
            ProtoProjection.INV -> Variance.INVARIANT
            // STAR has no variance equivalent, so callers must handle star projections before
            // calling this.
            ProtoProjection.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
        }
}
