package app.coroutines

import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.impl.storage.NotNullLazyValue as LazyValue
import kotlin.reflect.jvm.internal.impl.storage.NullableLazyValue as ValueHolder

/**
 * 委譲プロパティとして保持している値を返す
 */
operator fun <T> LazyValue<T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()

/**
 * 委譲プロパティとして保持している値を返す
 */
operator fun <T> ValueHolder<T>.getValue(thisRef: Any?, p: KProperty<*>): T = invoke()
