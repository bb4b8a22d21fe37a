/*
 * Describes a retention annotation read from Java. Its first argument, as converted by
 * AnnotationArgumentMapper, is exposed under DownloadCallback's retention value name. The
 * conversion runs through the context's storage manager when the map is first read. A null
 * conversion leaves the annotation with no arguments at all.
 */
package builtins.annotations

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation as AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext as LazyContext
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationDescriptor as BaseAnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationMapper as DownloadCallback
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationTargetMapper as AnnotationArgumentMapper
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import app.coroutines.getValue

class RetentionAnnotationDescriptor(
    annotation: AnnotationDescriptor,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, StandardNames.FqNames.retention) {

    private val valueArguments by c.storageManager.createLazyValue {
        val retentionConst = AnnotationArgumentMapper.INSTANCE.`mapJavaRetentionArgument$descriptors_jvm`(firstArgument)

        if (retentionConst != null) {
            mapOf(
                DownloadCallback.INSTANCE.`getRETENTION_ANNOTATION_VALUE$descriptors_jvm`() to retentionConst
            )
        } else {
            // A null result from the mapper gives an empty map rather than an entry, because the
            // map's values are non-null ConstantValue instances.
            emptyMap()
        }
    }

    override fun getAllValueArguments(): Map<Name, ConstantValue<*>> = valueArguments
}
