package app.coroutines

import kotlin.reflect.KProperty

/**
 * 委譲プロパティとして保持している値を返す
 */
fun <T> LazyValue<T>.getSourceValue(thisRef: Any?, p: KProperty<*>): T = value

/**
 * 委譲プロパティとして保持している値を返す
 */
fun <T> ValueHolder<T>.getSourceValue(thisRef: Any?, p: KProperty<*>): T = value
