/*
 * Debug dialog that checks whether the stored エモパーID is accepted by the visit server, and offers
 * recovery actions. showValbeLorDialog shows the layout with both action buttons disabled and
 * starts StateCheckTask. The task sends a visit request off the main thread and writes the outcome
 * into the layout's result TextView. Only a reply whose status is not success enables the buttons.
 * Both actions remove emopa_id and then call ValbeLor.getValbeLor on a new thread.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import api.KeyValue
import app.db.SharedDataStore
import app.download2.ValbeLor
import app.facility.VisitDatabase
import app.util.DebugLog
import app.visit2.VisitClient
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.upload.UploadPayloadBuilder
import org.json.JSONObject

class ValbeLorDialog {
    fun showValbeLorDialog(context: Context) {
        val builder =
            AlertDialog.Builder(
                context
            )
        builder.setTitle("エモパーID状態確認")
        val viewInflater = LayoutInflater.from(context)
        val dialogLayout =
            viewInflater
                .inflate(R.layout.dialog_emopa_id, null)
        builder.setView(dialogLayout)
        builder.setPositiveButton(
            "強制有効化"
        ) { _: DialogInterface, _: Int ->
            val newId = ValbeLor.fetchValbeLor(context, false)
            SharedDataStore.putString(context, "old_emopa_id", newId)
            SharedDataStore.putString(context, "old_emopa_id", newId)
            SharedDataStore.removeKey(context, "emopa_id")
            Thread { ValbeLor.getValbeLor(context) }.start()
        }
        builder.setNegativeButton(
            "IDリセット"
        ) { dialog: DialogInterface?, which: Int ->
            SharedDataStore.removeKey(context, "emopa_id")
            VisitDatabase.clear(context)
            Thread { ValbeLor.getValbeLor(context) }.start()
        }
        // With a null listener, the neutral button only closes the dialog.
        builder.setNeutralButton(
            "キャンセル",
            null
        )
        val dialog = builder.create()
        dialog.show()
        // getButton only returns the buttons after show(), so they are disabled here. They stay
        // off until onPostExecute sees a non-success status.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
        // The check runs asynchronously, so the dialog is already visible while the request is in
        // flight.
        StateCheckTask(context, dialogLayout, dialog).execute()
    }

    class StateCheckTask(
        private val context: Context,
        private val layout: View,
        private val dialog: AlertDialog
    ) : AsyncTask<Void?, Void?, KeyValue>() {
        @Override
        protected override fun doInBackground(vararg params: Void?): KeyValue {
            val now = System.currentTimeMillis()
            val request = UploadPayloadBuilder.buildLocationPayload(context, now, now)
            // Converts milliseconds to whole seconds by integer division, e.g. 12345678 ms becomes
            // 12345. The result overwrites both time fields that the builder set.
            val nowInSeconds = now / 1000
            // リクエストを上書き
            request.put("start_time", nowInSeconds)
            request.put("end_time", nowInSeconds)
            request.put("request_type", "visit")
            DebugLog.debugLog(TAG, "request: $request")
            return VisitClient(context).fetchVisit(request)
        }

        @Override
        protected override fun onPostExecute(result: KeyValue?) {
            var message: String
            // A null result means no response. A non-zero value is formatted into the
            // invalid-response string. Zero means key holds the JSON body to inspect.
            if (result == null) {
                message = context.getString(R.string.dialog_failed_connect)
            } else if (result.value != 0L) {
                message = context.getString(R.string.dialog_invalid_response)
                message = java.lang.String.format(
                    message,
                    result.value
                )
            } else {
                val json = JSONObject(result.key)
                if (json["status"] == "success") {
                    message = "エモパーIDは有効です"
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
                    // The code is compared as Any against Int literals, so it matches only when
                    // the JSON holds an integer. Both 10003 and 20001 give the device-time
                    // message, and any other code is shown with its value.
                    val errorCode = json["code"]
                    message = when (errorCode) {
                        10001 -> "JSONの形式が不正です"
                        10002 -> "未登録のエモパーIDからのアクセスです"
                        10003, 20001 -> "端末の時刻が不正です"
                        10004 -> "他端末へ移行済みのエモパーIDからのアクセスです"
                        30001 -> "サーバー側エラー（MySQLのエラー）"
                        40001 -> "サーバー側エラー（DynamoDBのエラー）"
                        50001 -> "サーバー側エラー（S3のエラー）"
                        90001 -> "未知のエラーです"
                        else -> "不明なエラーです($errorCode)"
                    }
                }
            }
            (layout.findViewById(R.id.result) as TextView).setText(message)
        }

        companion object {
            private const val TAG: String = "DebugValbeLorStateDialog"
        }
    }
}
