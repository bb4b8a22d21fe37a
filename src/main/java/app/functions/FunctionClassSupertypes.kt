/*
 * Returns the supertypes of a function class: one invoke entry for the plain and suspend function
 * kinds, created with false or true for suspend, and an empty list for any other kind.
 */
package app.functions

import app.coroutines.StorageManager2
import app.descriptors.FunctionClassDescriptorBase

internal class FunctionClassSupertypes(
    storageManager: StorageManager2,
    containingClass: FunctionTypes
) : FunctionClassDescriptorBase(storageManager, containingClass) {
    override fun computeSupertypes(): List<InvokeFunction> {
        return when ((ownerClass as FunctionTypes).functionKind) {
            FunctionTypes.FunctionKind.Function ->
                listOf(InvokeFunction.create(ownerClass as FunctionTypes, false))
            FunctionTypes.FunctionKind.SuspendFunction ->
                listOf(InvokeFunction.create(ownerClass as FunctionTypes, true))
            else -> emptyList()
        }
    }
}
