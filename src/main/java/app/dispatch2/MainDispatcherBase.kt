/*
 * A sealed base for main-thread coroutine dispatchers that also schedule delays, so subclasses
 * stay in this module.
 */
package app.dispatch2

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class MainDispatcherBase: MainCoroutineDispatcher(), Delay
