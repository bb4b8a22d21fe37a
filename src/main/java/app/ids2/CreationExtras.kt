/*
 * Subclasses answer get. MutableCreationExtras reads the shared extras map, while the empty object
 * returns null without reading it.
 */
package app.ids2

/**
 * キーごとの追加情報を保持する
 */
abstract class CreationExtras {

  val extras = mutableMapOf<Key, Any?>()

  /**
   * Mapのキーの代用
   */
  interface Key

  /**
   * キーに対応する値を返します
   */
  abstract operator fun get(key: Key): Any?

  /**
   * 空のみを持ち，常に `null` を返します
   */
  object EmptyCreationExtras : CreationExtras() {

    override fun get(key: Key) = null
  }
}
