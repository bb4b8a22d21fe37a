/*
 * Extras whose map starts as a copy of another instance's entries and is then updated per key;
 * later changes to the source are not seen.
 */
package app.ids2

/**
 * 可変の[CreationExtras]
 *
 * @param initialExtras 初期化の基礎となる[CreationExtras]インスタンス
 */
class MutableCreationExtras(initialExtras: CreationExtras = EmptyCreationExtras)
  : CreationExtras() {
  init {
    extras.putAll(initialExtras.extras)
  }

  override operator fun get(key: Key): Any? {
    return extras[key]
  }

  /**
   * CreationExtras を更新します
   */
  fun put(key: Key, value: Any?) {
    extras[key] = value
  }
}
