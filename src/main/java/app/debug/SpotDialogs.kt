/*
 * Debug dialogs for adding or removing visited spots by hand. showMainSpotDialog is the entry
 * point. Choosing an item opens either a register list, built from spots near the home location,
 * or a delete list, built from all recorded visits. Each pick writes through SpotRepository and
 * then posts a toast through the shared Handler. The dialog field keeps only the most recently
 * shown dialog.
 */
package app.debug

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.widget.Toast
import app.db.HomesDao
import app.db.SpotRepository
import jp.co.welrirel.android.environment.db.contact.Spot2Data
import java.util.concurrent.TimeUnit

class SpotDialogs {

    /**
     * Handler() with no looper binds to the calling thread's looper, so this class must be
     * constructed on a thread that has one; toasts run on that thread.
     */
    private val handler = Handler()
    private var dialog: Dialog? = null

    /**
     * メインダイアログを表示します。
     * 登録、削除の選択肢を提示します。
     */
    fun showMainSpotDialog(context: Context) {
        val items = arrayOf<CharSequence>(
            "登録",
            "削除"
        )
        val builder = AlertDialog.Builder(context)
        builder.setTitle("訪問したSpotの登録/削除")
        builder.setItems(items) { dialogInterface, i ->
            when (i) {
                0 -> showRegisterSpotDialog(context)
                1 -> showDeleteSpotDialog(context)
            }
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * 削除ダイアログを表示します。
     * 一旦はVisitSpotから削除します。
     */
    private fun showDeleteSpotDialog(context: Context) {
        // titles is filled in the same order as spots, so the index i from the list maps straight
        // back to spots[i].
        val spots = SpotRepository.getAllVisits(context)
        val titles: MutableList<String> = ArrayList()
        for (item in spots) {
            titles.add(item.name)
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("削除するSpotを選択")
        builder.setItems(titles.toTypedArray<String>()) { dialogInterface, i ->
            // VisitSpotを削除します。
            SpotRepository.deleteVisit(context, spots[i])
            showSpotToast(
                context,
                spots[i].name + "を削除しました"
            )
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * 登録ダイアログを表示します。
     * 自宅近傍のSpotを一覧表示します。
     */
    private fun showRegisterSpotDialog(context: Context) {
        // 自宅情報を取得
        val location = HomesDao.getHomeRecord(context).location
        // Searches around the home location with a radius argument of 50000f. location!! throws
        // when the home record has no location.
        val spots: List<Spot2Data> = SpotRepository.findNearbyList(
            context, location!!, null, 50000f
        ).toList()
        val items: MutableList<CharSequence> = ArrayList()
        // Only the first 10 results become items, so the clicked index i stays below 10 and points
        // at the same entry in spots.
        for (item in spots.take(10)) {
            items.add(item.name!!)
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("登録するSpotを選択")
        builder.setItems(items.toTypedArray<CharSequence>()) { dialogInterface, i ->
            val news: Spot2Data = spots[i]
            // Renames the picked object itself before inserting it, e.g. a spot named Cafe is
            // stored and toasted as dummyCafe.
            news.name = "dummy" + news!!.name
            // The fake visit starts 24 hours before now and ends 5 hours later.
            val visitStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            val visitEnd = visitStart + TimeUnit.HOURS.toMillis(5)
            SpotRepository.insertBrisaLor(context, news, visitStart, visitEnd)
            showSpotToast(context, news!!.name + "を登録しました")
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Posting through handler shows the toast on the handler's thread, whichever thread calls
     * this.
     */
    private fun showSpotToast(context: Context, text: CharSequence?) {
        handler.post {
            val toast = Toast.makeText(
                context,
                text,
                Toast.LENGTH_LONG
            )
            toast.show()
        }
    }
}
