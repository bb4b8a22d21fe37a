/*
 * Debug dialog that overrides which local news item is spoken, and at what priority, while the
 * dialog is open. On open it copies the current speak data and priority from AppPreferences into
 * fields. Each Set press picks a random stored item of the chosen class type and writes it with
 * the chosen priority. Any dismissal runs saveSettings, which writes the copied values back. The
 * Set listener is attached after show(), so tapping Set replaces the button's default handling and
 * the dialog stays open.
 */
package app.debug2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.db.LocalNewsDao
import java.util.Random
import jp.co.welrirel.android.environment.db.data.LocalNewsData
import settings.AppPreferences

class LocalNewsPlanner2(context: Context) : DebugItem(context) {

  /**
   * Filled in showDialog before any Set press overwrites the same keys, so saveSettings can put
   * back the values from before the dialog opened.
   */
  private var priority = 0
  /**
   * Priority choices 1 to 8 for the first spinner; the selected Int is stored as the speak
   * priority.
   */
  private val localNewsList = (1..8).toList()
  /**
   * The first label means no filter, and applySelection compares against that exact literal, so
   * the two must stay identical.
   */
  private val classTypes = arrayOf("指定なし", "イベント", "開店", "閉店", "営業中", "スポーツ", "その他")
  private var localNewsData: LocalNewsData? = null

  override fun getTitle(): String {
    return "ローカルニュース"
  }

  override fun getKey() = "LocalNews"

  override fun showDialog() {

    val appPref = AppPreferences.getInstance()
    priority = appPref.getInt("LocalNewsSpeakDataPriority")
    localNewsData = appPref.getObject("LocalNewsSpeakData") as LocalNewsData?

    // Spinner（プルダウン）を作成
    val prefCodeTypeMap = LocalNewsDao.getPrefCodeTypeMap(context)
    // Candidates are loaded once per opening, for every key of the map from getPrefCodeTypeMap;
    // later Set presses filter this snapshot without querying again.
    val localNewsDataList = LocalNewsDao.getNewsByPrefCodes(context, prefCodeTypeMap.keys.toList())

    val typeSpinner = Spinner(context)
    val typAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, localNewsList)
    typAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    typeSpinner.adapter = typAdapter
    typeSpinner.setSelection(0)

    val classTypeSpinner = Spinner(context)
    val classTypAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, classTypes)
    classTypAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    classTypeSpinner.adapter = classTypAdapter

    // レイアウト作成
    val layout = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(typeSpinner)
      addView(classTypeSpinner)

      // 注意文挿入
      val warning = TextView(this@LocalNewsPlanner2.context)
      warning.setText("※このダイアログを開いている間だけ\"ローカルニュース\"をごまかします\n一度発話すると優先度が落ちるのでダイアログを閉じて下さい")
      addView(warning)

      // 補正
      setPadding(20, 20, 20, 20)
    }

    // ダイアログ表示
    val dialog: AlertDialog = AlertDialog.Builder(context)
      .setTitle("ローカルニュース")
      .setMessage("指定タイプのデータをDBから適当に一つ選んで、指定優先度のニュースとしてしゃべります")
      .setView(layout)
      .setPositiveButton("セット", null)
      .setNegativeButton("閉じる", null)
      .setOnDismissListener { dialogInterface ->
        saveSettings(this, dialogInterface)
      }
      .create()
    dialog.show()

    // セットボタンの動作
    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    button.setOnClickListener { view ->
      // どれかを選んで保存
      applySelection(typeSpinner, classTypeSpinner, localNewsDataList, this, view)
    }
  }

  // ダイアログを閉じたら開く前の値に戻す
  private fun saveSettings(
    planner: LocalNewsPlanner2,
    dialogInterface: DialogInterface
  ) {
    val appPref = AppPreferences.getInstance()
    appPref.putInt("LocalNewsSpeakDataPriority", planner.priority)
    appPref.putObject("LocalNewsSpeakData", planner.localNewsData)
  }

  /**
   * Filters by class_type unless the no-filter label is chosen or nothing is selected, then picks
   * one item at random. For example, with 3 matches nextInt(3) yields 0, 1 or 2. With no matches
   * only a toast is shown, and preferences keep their current values.
   */
  private fun applySelection(
    typeSpinner: Spinner,
    classTypeSpinner: Spinner,
    localNewsDataList: List<LocalNewsData>,
    planner: LocalNewsPlanner2,
    view: View
  ) {
    val localNewsType = typeSpinner.selectedItem as Int
    var selectClassType: String? = classTypeSpinner.selectedItem as String?
    if (selectClassType == null) {
      selectClassType = "指定なし"
    }
    val filteredClassList = if (selectClassType != "指定なし") {
      localNewsDataList.filter { d -> d.class_type == selectClassType }
    } else {
      localNewsDataList
    }
    if (filteredClassList.isEmpty()) {
      Toast.makeText(planner.context, "該当データがありません", Toast.LENGTH_SHORT).show()
    } else {
      val index = Random().nextInt(filteredClassList.size)
      val selected = filteredClassList[index]
      AppPreferences.getInstance().putObject("LocalNewsSpeakData", selected)
      AppPreferences.getInstance().putInt("LocalNewsSpeakDataPriority", localNewsType)
    }
  }
}
