package builtins.annotations

import app.annotations.AnnotationDescriptor
import app.coroutines.getValue
import mapping.LazyContext
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns

class RetentionAnnotationDescriptor(
    annotation: AnnotationDescriptor,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, KotlinBuiltIns.FQ_NAMES.retention) {

    override val allValueArguments by c.storageManager.createLazyValue {
        val retentionConst = AnnotationArgumentMapper.createRetentionConstantValue(firstArgument)

        // When the first argument maps to no retention constant, no arguments are reported rather
        // than a null entry.
        if (retentionConst != null) {
            mapOf(
                DownloadCallback.retentionArgumentName to retentionConst
            )
        } else {
            emptyMap()
        }
    }
}
