package builtins.annotations

import app.annotations.AnnotationDescriptor
import app.constants.StringValue
import app.coroutines.getValue
import mapping.LazyContext
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns

class DeprecatedAnnotationDescriptor(
    annotation: AnnotationDescriptor?,
    c: LazyContext
) : BaseAnnotationDescriptor(c, annotation, KotlinBuiltIns.FQ_NAMES.deprecated) {

    /**
     * The message argument is fixed text; nothing is read from the source annotation, which may be
     * null.
     */
    override val allValueArguments by c.storageManager.createLazyValue {
        mapOf(
            DownloadCallback.messageArgumentName to StringValue("Deprecated in Java")
        )
    }
}
