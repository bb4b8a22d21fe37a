package app.reflect2

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as N_2

interface MemberFilter {
    /**
     * Determines whether a member should be included based on its class and descriptor.
     *
     * @param classDescriptor The class in which the member is declared.
     * @param functionDescriptor The descriptor of the member itself.
     * @return true if the member should be included, false otherwise.
     */
    fun isIncluded(classDescriptor: e_2, functionDescriptor: N_2): Boolean

    /**
     * A filter that includes all members.
     */
    object AcceptAllFilter : MemberFilter {
        /**
         * Both arguments are ignored, so every member passes.
         */
        override fun isIncluded(classDescriptor: e_2, functionDescriptor: N_2): Boolean = true
    }

    /**
     * A filter that excludes members carrying the annotation identified by
     * [PlatformDependent.platformDependentId].
     */
    object AnnotationExcludingFilter : MemberFilter {
        override fun isIncluded(classDescriptor: e_2, functionDescriptor: N_2): Boolean {
            // Only the member's own annotations are checked; the declaring class descriptor is
            // never consulted.
            return !functionDescriptor.annotations.hasAnnotation(PlatformDependent.getPlatformDependentId())
        }
    }
}
