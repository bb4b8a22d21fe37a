/*
 * Extends the reflection library's class descriptor with built-ins access, a member scope looked
 * up by qualified name, a subclass test and filtered descriptor lookup, and sends visitors to
 * their class-descriptor callback.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor as Declaration
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptorVisitor as DescriptorVisitor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns as b_2

interface ClassDescriptor2 : ClassDescriptor {
  val builtIns: b_2

  fun getMemberScope(typeArguments: FqName): MemberScope
  fun isSubclassOf(other: ClassDescriptor2): Boolean

  fun getContributedDescriptors(name: FqName, nameFilter: (FqName) -> Boolean): Collection<*>

  override fun <R : Any, D : Any> accept(visitor: DescriptorVisitor<R, D>, data: D): R? {
    return visitor.visitClassDescriptor(this, data)
  }

  /**
   * Defaults to null, so an implementation that does not override this reports no superclass.
   */
  fun getSuperClass(): Declaration? = null
}
