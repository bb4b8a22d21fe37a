/*
 * Builds a debug menu dialog for Google Drive backup checks, bound to one Google account that is
 * resolved once when the dialog opens. Each row position selects an action in handleFileMenuClick.
 * Drive calls run on new background threads and report back through activity.runOnUiThread, while
 * the local GUID reset runs inline. showList is the shared state: row 0 fills it on the UI thread
 * and row 1 displays a copy of it, so row 0 must finish before row 1 shows anything.
 */
package app.debug

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.db.SharedDataStore
import jp.co.welrirel.android.emopar.backup.findNewestFile
import jp.co.welrirel.android.emopar.backup.GoogleDriveManager
import java.util.UUID

/**
 * googledriveのデバッグ用ダイアログクラス
 *
 */
class GoogleDriveDebugDialog {
    // 固定文字列として保持
    private val menuItems = arrayOf(
        "ドライブ上のファイル取得",
        "ファイル内容表示",
        "GUIDアップ",
        "GUID取得",
        "ドライブ上のファイル全削除",
        "端末側GUIDをランダムに置き換える"
    )

    private val driveTag = "DebugGoogleDriveDialog"

    /**
     * デバッグダイアログを表示する
     *
     * @param activity
     */
    fun showDebugDialog(activity: Activity) {
        // Views and toasts use the application context, but the dialog is built on the activity
        // because an AlertDialog needs an activity window to be shown.
        val context = activity.applicationContext

        val menuAdapter =
            ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, menuItems)

        val menuList = ListView(context)
        // 取得したファイルの表示用文字列リスト
        val showList = mutableListOf<String>()
        menuList.setAdapter(menuAdapter)

        // google アカウントを取得
        val selectedAccountName = findGoogleAccount(context)
        // Without an account, no dialog is shown at all; only the failure toast appears.
        if (selectedAccountName == null) {
            Toast.makeText(context, "googleアカウントの取得に失敗しました。", Toast.LENGTH_SHORT).show()
            return
        }

        // アラートダイアログ
        val ad = AlertDialog.Builder(activity)
            .setTitle("Googleドライブ Debug")
            .setView(menuList)
            .setNegativeButton("キャンセル", null)
            .create()

        // The listener captures the account resolved above, so every action in this dialog uses
        // that account even if the saved account changes meanwhile.
        menuList.setOnItemClickListener { adapterView: AdapterView<*>?, view: View?, i: Int, l: Long ->
            handleFileMenuClick(
                context, showList, activity, selectedAccountName, adapterView, view, i, l
            )
        }

        ad.show()
    }

    // アカウント取得メソッド
    private fun findGoogleAccount(context: Context): String? {
        // Both permissions must be granted; if either one is missing, the method returns null
        // before any account is read.
        val PERMISSIONS =
            arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS)
        var resultAccount: String? = null
        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    context, permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
        }

        val accountManager = AccountManager.get(context)
        val accountList = accountManager.getAccountsByType("com.google")
        val currentMainAccountName =
            SharedDataStore.getString(context, "default_google_account", null)
        // A saved name is honoured strictly: with accounts [a, b], saved b returns b, but saved c
        // returns null rather than falling back to a.
        if (currentMainAccountName != null) {
            // 現在設定されているアカウントが有効であればその名前を返す
            for (account in accountList) {
                if (account.name == currentMainAccountName) {
                    resultAccount = account.name
                    break
                }
            }
        } else if (accountList.size > 0) {
            // With nothing saved, the first account of type com.google is used; an empty account
            // list leaves the result null.
            resultAccount = accountList[0].name
        }
        return resultAccount
    }

    private fun handleFileMenuClick(
        context: Context, showList: MutableList<String>, activity: Activity, selectedAccountName: String,
        parent: AdapterView<*>?, view: View?, position: Int, id: Long
    ) {
        // Positions follow the order of menuItems, so reordering that array changes which action
        // each row runs.
        when (position) {
            0 -> {
                val getListRunnable =
                    Runnable { listDriveFiles(context, selectedAccountName, showList, activity) }
                // The Drive request runs on a plain background thread; listDriveFiles posts its
                // results back to the UI thread before touching showList.
                Thread(getListRunnable).start()

            }

            1 -> {
                val adapter =
                    ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, showList.toMutableList())
                val lv = ListView(context)
                lv.adapter = adapter
                val ad =
                    AlertDialog.Builder(activity).setTitle("ファイル一覧").setView(lv)
                        .setPositiveButton("キャンセル", null).create()
                ad.show()
            }

            2 -> {
                val updateGuidRunnable =
                    Runnable { updateGuid(context, selectedAccountName, activity) }
                Thread(updateGuidRunnable).start()
            }

            3 -> {
                val verifyGuidRunnable =
                    Runnable { verifyGuid(context, selectedAccountName, activity) }
                Thread(verifyGuidRunnable).start()
            }

            4 -> {
                val driveManager = GoogleDriveManager(context)
                val deleteAllRunnable =
                    Runnable { deleteAllDriveFiles(driveManager, selectedAccountName, activity, context) }
                Thread(deleteAllRunnable).start()
            }

            5 -> {
                val guid = UUID.randomUUID().toString()
                // Only the locally stored GUID changes here. Row 3 compares against this key, so
                // it reports a mismatch unless the newest GUID file on Drive carries this same
                // value.
                SharedDataStore.putString(context, "default_google_drive_pair_guid", guid)

                Toast.makeText(context, "端末のGUIDをランダムに置き換えました", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun deleteAllDriveFiles(
        driveManager: GoogleDriveManager, account: String, activity: Activity, context: Context
    ) {
        // Every returned file is deleted one by one; a null list deletes nothing, yet the
        // completion toast below still appears.
        val fileList = driveManager.getFileList(account, -1)
        if (fileList != null) {
            for (file in fileList) {
                val fileId = file.id
                driveManager.deleteFile(account, fileId, 1)
            }
        }
        activity.runOnUiThread {
            Toast.makeText(context, "ファイルを削除しました", Toast.LENGTH_SHORT).show()
        }
    }

    private fun listDriveFiles(
        context: Context, selectedAccountName: String, showList: MutableList<String>, activity: Activity
    ) {
        val driveManager = GoogleDriveManager(context)

        // ドライブ上のファイル一覧を取得
        val result = driveManager.getFileList(selectedAccountName, -1)

        // 表示用文字列リストを設定
        val newList = mutableListOf<String>()
        // The list is replaced in both branches, so an empty or null result also wipes entries that
        // item 1 showed before.
        if (result != null && result.isNotEmpty()) {
            for (file in result) {
                // Each file becomes one multi-line entry holding its name, id and creation time,
                // for display by row 1.
                newList.add("name = " + file.getName() + "\n id = " + file.id + "\n" + " createdTime = " + file.createdTime + "\n")
            }
            // showList is changed only on the UI thread, the same thread that copies it when row 1
            // is tapped.
            activity.runOnUiThread {
                showList.clear()
                showList.addAll(newList)
                Toast.makeText(context, "ファイルの取得が完了しました。", Toast.LENGTH_SHORT).show()
            }
        } else {
            activity.runOnUiThread {
                showList.clear()
                Toast.makeText(context, "ファイルが見つかりませんでした。", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateGuid(context: Context, selectedAccountName: String, activity: Activity) {
        val driveManager = GoogleDriveManager(context)
        driveManager.createPairGuid(selectedAccountName)
        activity.runOnUiThread {
            Toast.makeText(context, "GUIDを更新し同期しました。", Toast.LENGTH_SHORT).show()
        }
    }

    private fun verifyGuid(context: Context, selectedAccountName: String, activity: Activity) {
        val driveManager = GoogleDriveManager(context)

        // ドライブ上のGUIDファイルを取得
        val fileList = driveManager.getFileList(selectedAccountName, -1)
        // No toast appears when the file list is null or no GUID file is found, so row 3 can end
        // without any feedback.
        if (fileList != null) {
            // ファイルリストからGUIDファイルを取得
            val guidFile = fileList.findNewestFile(".guid.txt")

            // GUIDファイルが存在しないならnullが返ってくる
            if (guidFile != null) {

                // The GUID is taken from the file name with its suffix stripped, not from the
                // file's contents.
                val guid = GoogleDriveManager.stripGuidSuffix(guidFile.getName())

                // 正しいGUIDが設定されているかチェック
                val thisTerminalGuid = SharedDataStore.getString(
                    context, "default_google_drive_pair_guid", ""
                )
                // A match means the stored pair GUID equals the name-derived GUID exactly,
                // compared as strings.
                if (thisTerminalGuid == guid) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            context, "GUIDが一致しました。\n" + " guid = " + guid, Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(context, "GUIDが一致しませんでした。", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
