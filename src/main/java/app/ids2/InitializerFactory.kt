package app.ids2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * イニシャライザエントリーを束ねて ViewModelProvider.Factory 化する
 */
class InitializerFactory(vararg initializers: InitializerEntry) : ViewModelProvider.Factory {

  private val initializers = initializers

  /**
   * [modelClass] に対応した [CreationExtras] で指定するイニシャライザのインスタンス生成を行った[ViewModel]を返す
   * modelClassで指定したイニシャライザが無い場合は[IllegalArgumentException]が送出される．
   *
   * @param modelClass 当該インスタンス生成に紐づくイニシャライザが登録された ViewModel のサブクラスのクラス
   * @param extras イニシャライザに渡す初期化値
   * @return 指定されたイニシャライザのインスタンス生成インスタンス
   */
  // ViewModelProvider asks with the class alone, so the initializers get no extras then.
  override fun <T : ViewModel> create(modelClass: Class<T>): T =
    create(modelClass, CreationExtras.EmptyCreationExtras)

  @Suppress("UNCHECKED_CAST")
  fun <T : ViewModel> create(
    modelClass: Class<T>,
    extras: CreationExtras): T {
    // Every entry whose class equals modelClass exactly has its initializer run, and the last one
    // wins. Subclasses do not match.
    val result = initializers.fold(null as ViewModel?) { acc, entry ->
      when (entry.clazz) {
        modelClass -> entry.initializer(extras) as? ViewModel
        else       -> acc
      }
    }
    // An initializer that returns null or a non-ViewModel counts as if no initializer were
    // registered.
    return if (result != null) {
      result as T
    } else throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
  }
}
