/*
 * Collects class and initializer pairs in order and hands them to InitializerFactory.
 */
package app.ids2

import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerBuilder {
  private val initializers = mutableListOf<InitializerEntry>()

  /**
   * イニシャライザを追加します
   *
   * @param clazz 当該インスタンス生成を行う ViewModel のサブクラスのクラス
   * @param initializer インスタンス作成処理本体
   */
  fun addInitializer(clazz: KClass<*>, initializer: (CreationExtras) -> Any?) {
    initializers.add(
      InitializerEntry(clazz = clazz.java,
                       initializer = initializer))
  }

  /**
   * 保持しているすべてのイニシャライザを [InitializerFactory] 経由で束ねたインスタンスを返します
   */
  fun build(): ViewModelProvider.Factory {
    // toTypedArray copies the list, so later additions do not reach this factory. The factory
    // keeps the last match, so a class added twice uses the later entry.
    return InitializerFactory(*initializers.toTypedArray())
  }
}
