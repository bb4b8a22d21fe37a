/*
 * Voice answer settings screen that builds one row per entry of the voice_action_item array and
 * offers a button to try a demo. Titles, reply lists and notes come from three arrays that are
 * matched by index. Microphone permission is checked on every resume: without it, a non-cancelable
 * request dialog is shown. After a permission result that still lacks the microphone, the screen
 * either closes or shows a dialog pointing to app settings. Both dialogs are found by fragment
 * tag, which stops duplicates.
 */
package jp.co.welrirel.android.emopar.preference

import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.device.PermissionUtils
import app.device.VoiceUtility
import app.device.applyActionBarIcon
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.PermissionRationaleFragment
import app.settings.AudioPermissions
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.startup.storedemo.StoreDemoActivity
import jp.co.welrirel.android.emopar.startup.storedemo.TryActivity

/**
 * 音声回答設定画面
 */
class SettingVoiceActionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_voice_action)

        supportActionBar?.apply {
            title = getString(R.string.voice_answer)
        }
        applyActionBarIcon(applicationContext, supportActionBar)

        // 表示項目策定
        val parent: ViewGroup? = findViewById<LinearLayout>(R.id.item_linear_layout)
        if (parent != null) {
            // voice_action_reply holds at index i the resource id of a string array with the
            // replies for title i.
            val titles: Array<String> = resources.getStringArray(R.array.voice_action_item)
            val resIds: TypedArray = resources.obtainTypedArray(R.array.voice_action_reply)
            val views: MutableList<View> = mutableListOf()
            for ((i, title) in titles.withIndex()) {
                // The default -1 is returned when entry i is not a resource, so that title gets no
                // row.
                val resId = resIds.getResourceId(i, -1)
                val view: View? = if (resId > 0) {
                    val replies: Array<String> = resources.getStringArray(resId)
                    // Inflating with a null parent means the root's layout params from XML are not
                    // applied before addView.
                    layoutInflater.inflate(R.layout.item_setting_voice_action, null).apply {
                        // タイトル
                        findViewById<TextView?>(R.id.item_title)?.run {
                            text = title
                        }
                        // 返事
                        findViewById<TextView?>(R.id.item_reply)?.run {
                            // Each reply is wrapped in U+201D marks with a space before the
                            // closing mark, one per line. For example, ["A", "B"] becomes "”A ”",
                            // a newline, and "”B ”".
                            text = replies.map { "\u201d$it \u201d" }.joinToString("\n")
                        }
                        // 備考
                        val notes: Array<String> =
                            this@SettingVoiceActionActivity.resources.getStringArray(R.array.voice_action_note)
                        // The !! throws if voice_action_note has fewer entries than this index, so
                        // that array must be at least as long as the titles that have replies.
                        val note = notes.getOrNull(i)!!
                        // An empty note leaves the note view at the visibility set in the layout.
                        if (note.isNotEmpty()) {
                            findViewById<TextView?>(R.id.item_note)?.run {
                                visibility = View.VISIBLE
                                text = note
                            }
                        }
                    }
                } else {
                    null
                }
                view?.let { views.add(it) }
            }

            // parent に view を追加
            views.forEach {
                parent.addView(it)
            }

            // The TypedArray is recycled only after all ids have been read; it is never obtained
            // when the layout has no item_linear_layout.
            resIds.recycle()
        }

        // 利用例を試すボタン
        findViewById<Button?>(R.id.button_try)?.setOnClickListener {
            onTryDemoClick(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the request code, only the resulting microphone state decides what happens.
        if (!VoiceUtility.hasRecordAudioPermission(applicationContext)) {
            // If the rationale may still be shown, the user denied without blocking future
            // requests and the screen closes. Otherwise, the settings dialog is shown.
            if (PermissionUtils.shouldShowRationale(this, AudioPermissions.getPermissions())) {
                finish()
            } else {
                // マイクパーミッション拒否時のダイアログを出す
                showMicNotGrantedDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The request dialog is skipped while the settings dialog is showing, so the two dialogs
        // are not stacked.
        if (!VoiceUtility.hasRecordAudioPermission(applicationContext) &&
            supportFragmentManager.findFragmentByTag("REQUEST_MIC_PERMISSION_NOT_GRANTED") == null
        ) {
            showMicPermissionDialog()
        }
    }

    /**
     * 利用例を試すボタン押下時の処理
     * @param v View
     */
    private fun onTryDemoClick(v: View) {
        // 利用例を試す
        val intent = StoreDemoActivity.createDemoIntent(
            this,
            R.id.action_search_intent,
        ).apply {
            // setClass replaces the intent's target with TryActivity, keeping the rest of what
            // createDemoIntent built.
            setClass(applicationContext, TryActivity::class.java)
        }
        startActivity(intent)
    }

    private fun showMicNotGrantedDialog() {
        // The tag check prevents a second copy when permission results arrive more than once.
        if (supportFragmentManager.findFragmentByTag("REQUEST_MIC_PERMISSION_NOT_GRANTED") != null) return
        val message = getString(R.string.need_permission_mic)
        AppSettingsFragment.newInstance(message, 101)
            .apply { isCancelable = false }  // 画面外をタップしてもキャンセルされない
            .show(supportFragmentManager, "REQUEST_MIC_PERMISSION_NOT_GRANTED")
    }

    /**
     * マイクパーミッションが無い場合にパーミッション取得要求するダイアログを表示
     */
    private fun showMicPermissionDialog() {
        // This guard keeps repeated resumes from stacking request dialogs.
        if (supportFragmentManager.findFragmentByTag("REQUEST_MIC_PERMISSION") != null) return
        PermissionRationaleFragment.buildPermissionMessage(this, AudioPermissions.getPermissions())
            .let { msg ->
                PermissionRationaleFragment.newInstance(
                    msg,
                    AudioPermissions.getPermissions(),
                    100,
                )
            }
            .apply { isCancelable = false }  // 画面外をタップしてもキャンセルされない
            .show(supportFragmentManager, "REQUEST_MIC_PERMISSION")
    }
}
