/*
 * Debug dialogs for adding or removing visited events by hand. showMainDialog opens either a
 * delete list of all recorded event visits or a register list. The register list holds up to five
 * nearby events in the next week that neither recommender already returned. The chosen event is
 * written through repository with a fake visit period, and a toast is posted through the shared
 * Handler.
 */
package app.debug

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.widget.Toast
import app.citycode.DailyAreaExplorer
import app.db.HomesDao
import app.db.LocationDb
import app.db.repository
import app.events.visit.EventRecommender
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import java.util.concurrent.TimeUnit

class VisitEventDialogs {

    /**
     * The no-argument Handler binds to the constructing thread's looper, so this class must be
     * created on a thread that has one.
     */
    private val handler = Handler()

    private var dialog: Dialog? = null

    /**
     * メインダイアログを表示します。
     * 登録、削除の選択肢を提示します。
     */
    fun showMainDialog(context: Context) {
        val items = arrayOf<CharSequence>(
            "登録",
            "削除"
        )

        val builder = AlertDialog.Builder(context)
        builder.setTitle("訪問したイベントの登録/削除")
        builder.setItems(items) { dialogInterface, i ->
            when (i) {
                0 -> {
                    // 登録
                    showRegisterDialog(context)
                }

                1 -> {
                    // 削除
                    showDeleteDialog(context)
                }
            }
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * 削除ダイアログを表示します。
     * 一旦はVisitEventから削除します。
     */
    private fun showDeleteDialog(context: Context) {
        // titles follows the order of events, so the clicked index i maps to events[i]; names may
        // be null here.
        val events = repository.getVisits(context)
        val titles = ArrayList<String?>()
        for (item in events) {
            titles.add(item.name)
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("削除するイベントを選択")
        builder.setItems(titles.toTypedArray<CharSequence?>()) { dialogInterface, i ->
            // VisitEventを削除します。
            repository.deleteVisit(context, events[i])
            showToast(
                context,
                events[i].name + "を削除しました"
            )
            dialogInterface.dismiss()
        }
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * 登録ダイアログを表示します。
     * 推定済みを除いた候補の先頭(5件)の中から選択します
     */
    private fun showRegisterDialog(context: Context) {
        val startTime = System.currentTimeMillis()
        // The search window runs from now to 7 days ahead, and both recommenders use the same
        // window.
        val endTime = startTime + TimeUnit.DAYS.toMillis(7)
        var location = HomesDao.getHomeRecord(context).location
        // Nearby events use the home location with a radius argument of 100000f. location!! throws
        // when no home location is recorded.
        val events = repository.getEventsNear(
            context,
            location!!, startTime, endTime,
            100000f
        )
        // Visit-count recommendations always use the home location, even if location is replaced
        // below.
        val cursor =
            EventRecommender.recommendByVisitCount(context, location!!, startTime, endTime)
        // When checkCurrentLocation returns false, only the distance ranking switches to the last
        // stored location, which must be non-null for the !! below.
        if (!DailyAreaExplorer.getInstance().checkCurrentLocation(context)) {
            location = LocationDb.getLastLocation(context)
        }
        // The visit-count results are passed in here as well.
        val distanceCursor = EventRecommender.recommendByDistance(
            context,
            location!!,
            startTime,
            endTime,
            cursor
        )
        // Both recommendation lists are joined with nulls dropped, and their events are removed
        // from the nearby list before the first 5 are kept. For example, 8 nearby events with 3
        // recommended leaves 5, and all 5 are shown.
        val events2 = excludeRegistered(events, (cursor + distanceCursor).filterNotNull()).take(5)
        val items = ArrayList<String?>()
        for (item in events2) {
            val name = item.name!!
            items.add(name)
        }

        val builder = AlertDialog.Builder(context)
        builder.setTitle("登録するイベントを選択")
        builder.setItems(items.toTypedArray<CharSequence?>()) { dialogInterface, i ->
            val news = events2[i]
            // Renames the picked object in place, e.g. Festival becomes dummyFestival in both the
            // stored visit and the toast.
            news!!.name = "dummy" + news.name
            // The fake visit starts 365 days before now and ends 5 hours later.
            val visitStart = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365)
            val visitEnd = visitStart + TimeUnit.HOURS.toMillis(5)

            // イベントをVisitEventとして登録します。
            repository.insertEventVisit(context, news, visitStart, visitEnd)
            showToast(context, news.name + "を登録しました")
            dialogInterface.dismiss()
        }

        dialog = builder.create()
        dialog?.show()
    }

    /**
     * 候補リストから推定済みのイベントを除去します。
     */
    private fun excludeRegistered(
        all: List<EventInfo2Data>,
        inneed: List<EventInfo2Data>
    ): MutableList<EventInfo2Data> {
        // Works on a copy, so all is left unchanged. The copy is returned untouched when either
        // list is empty.
        val filtered: MutableList<EventInfo2Data> = ArrayList(all)
        if (all.size == 0 || inneed.size == 0) {
            return filtered
        }

        // Matching is by the index field, not object identity. A null index in inneed matches
        // every candidate whose index is also null.
        val incluedes: MutableList<Int?> = ArrayList()
        for (item in inneed) {
            incluedes.add(item.index)
        }
        // Loops over all while removing from filtered, so the list being iterated is never
        // modified. remove drops the first element that equals target.
        for (target in all) {
            if (incluedes.contains(target.index)) {
                filtered.remove(target)
            }
        }
        return filtered
    }

    /**
     * Posting through handler shows the toast on the handler's thread, whichever thread calls
     * this.
     */
    private fun showToast(context: Context, text: CharSequence?) {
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
