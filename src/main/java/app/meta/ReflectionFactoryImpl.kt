/*
 * Supplies Kotlin's reflection entry points with this package's Reflect types. Each function or
 * property reference becomes a Reflect object built from its owner, name, signature and bound
 * receiver, and classes and packages are created through ReflectClassCache and ReflectPackage.
 * Lambdas are rendered from their reflected descriptor when reflection succeeds, with the library
 * default as fallback.
 */
package app.meta

import app.reflect.LambdaReflection
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.ReflectionFactory
import kotlin.reflect.KClass
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty0
import kotlin.reflect.KProperty1

/** Reflection factory that also renders lambdas through their reflected function. */
open class ReflectionFactoryImpl : ReflectionFactory() {

    // Falls back to the empty container when the owner is not one of ours
    private fun kotlinOwner(reference: CallableReference): ReflectDeclarationContainerImpl =
        when (val owner = reference.owner) {
            is ReflectDeclarationContainerImpl -> owner
            else -> EmptyContainerForLocal.INSTANCE
    }

    /**
     * Every reference factory below resolves its owner through kotlinOwner, so an owner of any
     * other type still yields an object.
     */
    override fun function(f: FunctionReference): KFunction<*> =
        ReflectFunction(kotlinOwner(f), f.name, f.signature, f.boundReceiver)

    override fun getOrCreateKotlinClass(jClass: Class<*>): KClass<*> =
        ReflectClassCache.create(jClass)

    /**
     * A new ReflectPackage is built on each call.
     */
    override fun getOrCreateKotlinPackage(jClass: Class<*>, name: String): KDeclarationContainer =
        ReflectPackage(jClass, name)

    override fun mutableProperty0(p: MutablePropertyReference0): KMutableProperty0<*> =
        ReflectMutableProperty(kotlinOwner(p), p.name, p.signature, p.boundReceiver)

    override fun property0(p: PropertyReference0): KProperty0<*> =
        ReflectProperty0(kotlinOwner(p), p.name, p.signature, p.boundReceiver)

    override fun property1(p: PropertyReference1): KProperty1<*, *> =
        ReflectProperty1(kotlinOwner(p), p.name, p.signature, p.boundReceiver)

    override fun renderLambdaToString(lambda: FunctionBase<*>): String {
        // Either step may give null, with no reflected function or one that is not a function
        // implementation; both cases fall through to the superclass rendering.
        val function = LambdaReflection.reflect(lambda)
        if (function != null) {
            val functionImpl = ReflectUtils.asFunctionImpl(function)
            if (functionImpl != null) {
                return ReflectionRenderer.INSTANCE.renderLambda(functionImpl.descriptor)
            }
        }
        return super.renderLambdaToString(lambda)
    }

    /**
     * Lambda is a FunctionBase, so this overload only forwards to the one above.
     */
    override fun renderLambdaToString(lambda: Lambda<*>): String =
        renderLambdaToString(lambda as FunctionBase<*>)
}
