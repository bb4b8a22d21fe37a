package app.dispatch2

import coroutine.LocalNewsInsertUtil
import coroutine.PreferenceHelper

/**
 * Sealed, so subclasses must be declared in this package and module.
 */
sealed class MainDispatcherBase: PreferenceHelper(), LocalNewsInsertUtil
