package app.descriptors

import app.text.FqName
import kotlin.reflect.jvm.internal.impl.builtins.b_2

interface ClassDescriptor2 : Declaration {
  val builtIns: b_2

  fun getMemberScope(typeArguments: FqName): MemberScope
  fun isSubclassOf(other: ClassDescriptor2): Boolean

  fun getContributedDescriptors(name: FqName, nameFilter: (FqName) -> Boolean): Collection<*>

  /**
   * Always dispatches to visitClassDescriptor, passing data through unchanged.
   */
  override fun <R : Any, D : Any> accept(visitor: DescriptorVisitor<R, D>, data: D): R? {
    return visitor.visitClassDescriptor(this, data)
  }

  /**
   * Defaults to no superclass; implementers may override.
   */
  override fun getSuperClass(): Declaration? = null
}
