package app.ids2

/**
 * クラスとそのイニシャライザの組
 */
class InitializerEntry(val clazz: Class<*>,
                             val initializer: (CreationExtras) -> Any?) {
}
