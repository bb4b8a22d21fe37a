package builtins.annotations

import app.annotations.AnnotationDescriptor
import app.annotations.ArrayValue
import app.annotations.EnumValue
import app.coroutines.getValue
import mapping.LazyContext
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns

class TargetAnnotationDescriptor(
    annotation: AnnotationDescriptor,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, KotlinBuiltIns.FQ_NAMES.target) {

    override val allValueArguments by c.storageManager.createLazyValue {
        val firstArg = firstArgument
        // An enum argument passes its elements, while an array is wrapped in a one-item list. Any
        // other kind yields no constant.
        val constantValue = if (firstArg is EnumValue) {
            AnnotationArgumentMapper.createConstantValue((firstArgument as EnumValue).elements)
        } else if (firstArg is ArrayValue) {
            AnnotationArgumentMapper.createConstantValue(listOf(firstArgument))
        } else {
            null
        }

        // An empty map, never a null entry, when no constant was built.
        if (constantValue != null) {
            mapOf(
                DownloadCallback.targetArgumentName to constantValue
            )
        } else {
            emptyMap()
        }
    }
}
