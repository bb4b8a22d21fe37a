/*
 * Declares lookups that return the constructors, nested classes, functions with a given name and
 * supertypes of a class descriptor, each as a collection of Any?. EmptyMemberProvider answers
 * every one of these lookups with an empty list.
 */
package app.reflect2

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.name.Name as f_2

interface MemberProvider {
    fun getConstructors(classDescriptor: e_2): Collection<Any?>
    fun getNestedClasses(classDescriptor: e_2): Collection<Any?>
    fun getFunctionsByName(name: f_2, classDescriptor: e_2): Collection<Any?>
    fun getSupertypes(classDescriptor: e_2): Collection<Any?>

    /**
     * A provider that returns empty collections for all members.
     */
    object EmptyMemberProvider : MemberProvider {
        // Results are typed Any?, so callers must cast the elements; this provider never yields
        // any, whatever descriptor or name is passed.
        override fun getConstructors(classDescriptor: e_2): Collection<Any?> = emptyList()
        override fun getNestedClasses(classDescriptor: e_2): Collection<Any?> = emptyList()
        override fun getFunctionsByName(name: f_2, classDescriptor: e_2): Collection<Any?> = emptyList()
        override fun getSupertypes(classDescriptor: e_2): Collection<Any?> = emptyList()
    }
}
