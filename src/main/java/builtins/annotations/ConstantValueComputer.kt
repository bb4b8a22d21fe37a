/*
 * Declares how a constant is computed for a DbReader field and its ValueDescriptor;
 * NullConstantComputer returns null for every input, so it never produces a constant.
 */
package builtins.annotations

import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor as ValueDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaField as DbReader
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue

interface ConstantValueComputer {
    fun computeConstant(field: DbReader, descriptor: ValueDescriptor): ConstantValue<*>?

    object NullConstantComputer : ConstantValueComputer {
        override fun computeConstant(field: DbReader, descriptor: ValueDescriptor): Nothing? = null
    }
}
