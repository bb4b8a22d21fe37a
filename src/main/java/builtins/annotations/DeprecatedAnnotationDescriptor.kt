/*
 * Describes a deprecated annotation read from Java whose only value argument is a fixed message,
 * whatever the annotation itself carries. The map is built through the context's storage manager
 * when it is first read, and getAllValueArguments hands it back.
 */
package builtins.annotations

import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation as AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext as LazyContext
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationDescriptor as BaseAnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationMapper as DownloadCallback
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.StringValue
import app.coroutines.getValue

class DeprecatedAnnotationDescriptor(
    annotation: AnnotationDescriptor?,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, StandardNames.FqNames.deprecated) {

    /**
     * Holds one entry: the deprecation-message name from DownloadCallback maps to the fixed text.
     * Even a null annotation therefore reports that message.
     */
    private val valueArguments by c.storageManager.createLazyValue {
        mapOf(
            DownloadCallback.INSTANCE.`getDEPRECATED_ANNOTATION_MESSAGE$descriptors_jvm`() to StringValue("Deprecated in Java")
        )
    }

    override fun getAllValueArguments(): Map<Name, ConstantValue<*>> = valueArguments
}
