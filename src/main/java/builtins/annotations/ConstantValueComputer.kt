package builtins.annotations

import app.annotations.DbReader
import app.constants.ConstantValue
import app.descriptors.ValueDescriptor

interface ConstantValueComputer {
    fun computeConstant(field: DbReader, descriptor: ValueDescriptor): ConstantValue<*>?

    object NullConstantComputer : ConstantValueComputer {
        // Always yields null, so no field ever gets a constant value from this computer.
        override fun computeConstant(field: DbReader, descriptor: ValueDescriptor): Nothing? = null
    }
}
