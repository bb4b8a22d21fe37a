/*
 * Describes a target annotation read from Java and exposes its allowed targets under
 * DownloadCallback's allowed-targets name. The first argument may be an array of enum values or a
 * single enum value; either way it reaches AnnotationArgumentMapper as a list. The map is built
 * through the context's storage manager when it is first read. If the mapper gives no constant,
 * the map is left empty.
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
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaEnumValueAnnotationArgument
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaArrayAnnotationArgument
import app.coroutines.getValue

class TargetAnnotationDescriptor(
    annotation: AnnotationDescriptor,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, StandardNames.FqNames.target) {

    private val valueArguments by c.storageManager.createLazyValue {
        val firstArg = firstArgument
        // An array argument passes its elements, while one enum value is wrapped in a one-item list. Any
        // other kind yields no constant.
        val constantValue = if (firstArg is JavaArrayAnnotationArgument) {
            // For example, @Target({ElementType.TYPE, ElementType.FIELD}) arrives as an array, and
            // both of its elements go to the mapper.
            AnnotationArgumentMapper.INSTANCE.`mapJavaTargetArguments$descriptors_jvm`((firstArgument as JavaArrayAnnotationArgument).elements)
        } else if (firstArg is JavaEnumValueAnnotationArgument) {
            // @Target(ElementType.TYPE) arrives as one enum value and is passed as a one-item
            // list.
            AnnotationArgumentMapper.INSTANCE.`mapJavaTargetArguments$descriptors_jvm`(listOf(firstArgument))
        } else {
            null
        }

        if (constantValue != null) {
            mapOf(
                DownloadCallback.INSTANCE.`getTARGET_ANNOTATION_ALLOWED_TARGETS$descriptors_jvm`() to constantValue
            )
        } else {
            // Reached both for other argument kinds and when the mapper returns null.
            emptyMap()
        }
    }

    override fun getAllValueArguments(): Map<Name, ConstantValue<*>> = valueArguments
}
