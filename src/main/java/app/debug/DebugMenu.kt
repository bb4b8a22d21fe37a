/*
 * Builds a debug dialog of buttons. Each button writes fixed sample data into the app's stores: a
 * news row with a downloaded image, TV programs marked as interesting, habit history and habit
 * summaries, distance history, prefecture-visit history and facility-visit history. The dialog and
 * its buttons are kept in fields so that any action can close the menu, and so that the news
 * action can disable every button while it works. The news action is the only one that starts a
 * thread: it fetches image metadata on a worker thread, then downloads the image, and both results
 * return through callbacks. Toasts and button state changes go through a Handler, so they run on
 * the thread that built this object.
 */
package app.debug

import app.db.DistanceHistoryDb
import app.db.HabitRepository
import app.db.ImageStore
import app.db.NewsQueries
import app.db.PrefVisitDao
import app.download2.DataDownloader
import app.download2.DownloadRequest
import app.download3.ImageContents
import app.facility.VisitDatabase
import app.tv.EpgContract
import app.tv.ProgramStore
import app.util.DateUtils
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import java.net.URL
import java.util.Calendar
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.environment.db.contact.ContentsImage
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData
import jp.co.welrirel.android.environment.db.contact.News
import kotlin.concurrent.thread
import org.json.JSONObject

class DebugMenu {

    /**
     * Set by showDebugMenu and closed by dismissDialog; while it is still null, dismissing does
     * nothing.
     */
    private var dialog: Dialog? = null
    /**
     * Kept in a field so the completion callback in addNews can read the response of the same
     * client after execute() has finished.
     */
    private var newsClient: ImageContents? = null
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructed
     * this object; toasts and button changes from worker-thread callbacks rely on this.
     */
    private val handler = Handler()
    /**
     * Holds every button added by addMenuButton, so setButtonsEnabled can switch them all at once.
     */
    private val buttons = ArrayList<View>()

    /**
     * Writes 401 daily entries, each with the fixed values 1000.0, 45.0 and 135.0. The first is
     * stamped with the current time and each later one a day earlier, so the last is 400 days ago.
     */
    private fun insertMovementHistory(context: Context) {
        var time = System.currentTimeMillis()
        for (i in 0 until 401) {
            DistanceHistoryDb.saveTotalDistance(context, 1000.0, time, 45.0, 135.0)
            time -= TimeUnit.DAYS.toMillis(1)
        }
        showToast(context, "移動履歴を登録しました")

        dismissDialog()
    }

    /**
     * Writes 48 records for the codes "00" through "47". The arrival time moves back 15 days
     * before each record, so "00" is 15 days ago and "47" is 48 × 15 = 720 days ago.
     */
    private fun insertVisitHistory(context: Context) {
        var arrival = System.currentTimeMillis()
        for (i in 0..47) {
            arrival -= TimeUnit.DAYS.toMillis(15)
            // Zero-pads to two digits, e.g. 5 becomes "05" and 12 stays "12".
            val code = String.format("%02d", i)
            PrefVisitDao.recordVisit(context, code, arrival)
        }
        showToast(context, "県訪問履歴を登録しました")
        dismissDialog()
    }

    /**
     * Inserts 47 one-hour visits with ids "1" to "47" and matching numbered names. The first
     * starts now and each one starts two days before the previous. The remaining time arguments
     * come from each start: 30 days before it and 30 minutes after it.
     */
    private fun insertFacilityHistory(context: Context) {
        var time = System.currentTimeMillis()
        for (i in 1..47) {
            val end = time + TimeUnit.HOURS.toMillis(1)
            VisitDatabase.insertVisit(
                context,
                time,
                end,
                i.toString(),
                "訪問施設$i",
                35.716,
                139.771,
                time - TimeUnit.DAYS.toMillis(30),
                i,
                time + TimeUnit.MINUTES.toMillis(30),
                1
            )
            time -= TimeUnit.DAYS.toMillis(2)
        }
        showToast(context, "施設訪問履歴を登録しました")
        dismissDialog()
    }

    /**
     * Posting through handler lets this be called from download callbacks on other threads as well
     * as from click handlers.
     */
    private fun showToast(context: Context, text: String) {
        handler.post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    /**
     * Most actions close the dialog when they finish. The exceptions are a failed news download
     * and a TV query that returns no cursor; in those cases the menu stays open.
     */
    fun showDebugMenu(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("気持ち画面関連")

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        builder.setView(layout)

        addMenuButton(context, layout, "画像付きニュース取得") { addNews(context, "14399945", "[デバッグ]画像付きニュースです。") }
        addMenuButton(context, layout, "壊れた画像付きニュース取得") { addNews(context, "27517001b", "[デバッグ]壊れた画像付きニュースです。") }
        addMenuButton(context, layout, "気になるテレビ登録") { insertTvFavorites(context) }
        addMenuButton(context, layout, "行動履歴登録") { insertActionHistory(context) }
        addMenuButton(context, layout, "習慣情報登録") { insertTrainingHistory(context) }
        addMenuButton(context, layout, "移動履歴登録") { insertMovementHistory(context) }
        addMenuButton(context, layout, "県訪問履歴登録") { insertVisitHistory(context) }
        addMenuButton(context, layout, "施設訪問登録") { insertFacilityHistory(context) }

        dialog = builder.create()
        dialog?.show()
    }

    private fun addMenuButton(context: Context, layout: ViewGroup, title: String, listener: () -> Unit) {
        val button = Button(context)
        val layoutParams: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // setMargins takes pixels: 100 on the left and right, 20 on the top and bottom.
        layoutParams.setMargins(100, 20, 100, 20)
        button.layoutParams = layoutParams
        button.text = title
        button.setTextColor(Color.WHITE)
        button.setOnClickListener { listener() }
        layout.addView(button)
        buttons.add(button)
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * Runs two independent steps. It starts the image fetch on a worker thread, and it writes the
     * news row at once on the calling thread, without waiting for the fetch.
     */
    private fun addNews(context: Context, imageId: String, title: String) {
        setButtonsEnabled(false) //追加中に操作されないように

        // Drops any stored image keyed "news_<imageId>", so a repeated tap registers and downloads
        // it afresh.
        ImageStore.deleteImage(context, "news_$imageId")

        // Called after execute(). On success it registers the image and starts the file download;
        // on failure it re-enables the buttons and leaves the menu open.
        newsClient = ImageContents(context) { success: Boolean ->
            if (success) {
                // The staging flag is set on the worker thread just before execute(), and is reset
                // here or in the failure branch below.
                ImageContents.useStaging = false

                val fileName = "news_$imageId.webp"
                val date = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
                // The image is registered under imageId with type "news", file name
                // news_<imageId>.webp and a date one day ahead.
                ImageStore.addImage(context, imageId, "news", fileName, date)

                // Expects a JSON body whose "data" array has, as its first element, an object with
                // a string "url"; the image file is fetched from that URL.
                val body = newsClient?.response
                val json = JSONObject(body)
                val array = json.getJSONArray("data")
                val obj = array.getJSONObject(0)
                val url = obj["url"] as String

                // This callback does not read its argument; whenever it is called, it shows the
                // success toast, re-enables the buttons and closes the menu.
                val downloader = DataDownloader(context) { _ ->
                    showToast(context, "ダウンロードに成功しました")
                    setButtonsEnabled(true)
                    dismissDialog()
                }
                val requests = java.util.ArrayList<DownloadRequest>()
                // The target path is the background directory plus news_<imageId>.webp, the same
                // file name registered in ImageStore above.
                requests.add(
                    DownloadRequest(
                        URL(url), ContentsImage.getBackgroundDirPath(
                            context
                        ) + "news_" + imageId + ".webp",
                        100,
                        null
                    )
                )
                downloader.start(requests.toTypedArray<DownloadRequest>())
            } else {
                ImageContents.useStaging = false
                showToast(context, "ダンロードに失敗しました！！！！")
                setButtonsEnabled(true)
            }
        }
        // The id is registered with "debug" and a time one day ahead before the worker thread
        // calls execute().
        newsClient!!.addImage(imageId, "debug", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))

        thread {
            ImageContents.useStaging = true
            newsClient?.execute()
        }

        // ニュース登録
        NewsQueries.deleteNews(context, imageId)
        // NEWS_ID reuses imageId, so the news row and the image registered above share one id.
        // deleteNews is called with that same id before the insert.
        val time = System.currentTimeMillis()
        val values = ContentValues()
        values.put("TITLE", title)
        values.put("SHORT_TITLE", "")
        values.put("SPEAK_PREWORD", "")
        values.put("PREWORD", "")
        values.put("PREWORD_PARTS", "")
        values.put("SPEAK_PREWORD_2ND", "")
        values.put("PREWORD_2ND", "")
        values.put("PREWORD_PARTS_2ND", "")
        values.put("SPEAK_TITLE", "")
        values.put("SPEAK_SUMMARY", "")
        values.put("USER_INTEREST", 1000000) // ユーザー興味度
        values.put("WORD_TYPE", "")
        values.put("word_popularity", 3)
        values.put("CATEGORY", 1)
        values.put("LINK", "")
        values.put("NEWS_ID", imageId)
        values.put("UPDATEDATE", "")
        values.put("UPDATEMILLIS", time)
        values.put("provider", "デバッグニュース")
        values.put("vender", "デバッグニュース")
        context.contentResolver.insert(News.URI_NEWS, values)
    }

    /**
     * Inserts one history row. DAYTYPE is Calendar.DAY_OF_WEEK (1 = Sunday to 7 = Saturday),
     * DAYTIME is the exact time in milliseconds, and CLOCKTYPEID comes from timeToClockIndex of
     * that same time.
     */
    private fun insertHabitHistory(context: Context, type: Int, historyData: Calendar) {
        val clock = HabitRepository.timeToClockIndex(historyData.timeInMillis)
        val values = ContentValues()
        values.put("HABITTYPEID", type)
        values.put("CLOCKTYPEID", clock)
        values.put("DAYTYPE", historyData[Calendar.DAY_OF_WEEK])
        values.put("DAYTIME", historyData.timeInMillis)
        context.contentResolver.insert(EnvInteligenceDBData.HabitHistory.URI, values)
    }

    /**
     * Deletes every summary row of habitType first, so repeated runs leave only the two rows
     * inserted here for that type. Both rows have SUMPOINT 200.
     */
    private fun replaceHabitSummary(context: Context, habitType: Int, historyData: Calendar) {
        val contentResolver = context.contentResolver
        contentResolver.delete(EnvInteligenceDBData.HabitSummary.URI, "HABITTYPEID=" + habitType, null)
        val clock = HabitRepository.timeToClockIndex(historyData.timeInMillis)
        val values = ContentValues()
        values.put("HABITTYPEID", habitType)
        values.put("CLOCKTYPEID", clock)
        values.put("SUMPOINT", 200)
        values.put("DAYTYPE", historyData[Calendar.DAY_OF_WEEK])
        contentResolver.insert(EnvInteligenceDBData.HabitSummary.URI, values)
        // The same ContentValues is reused with two fields overwritten. For example, clock 3 on a
        // Tuesday gives a first row of (3, 3) and a second row of (5, 8).
        values.put("CLOCKTYPEID", clock + 2)
        values.put("DAYTYPE", 8)
        contentResolver.insert(EnvInteligenceDBData.HabitSummary.URI, values)
    }

    /**
     * Posted through handler so the download callbacks can call it; the change takes effect only
     * when the handler's thread runs the task, not when this method returns.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        handler.post {
            for (view in buttons) {
                view.isEnabled = enabled
            }
        }
    }

    /**
     * Hours are added cumulatively to one Calendar (0 + 7 = 7, + 1 = 8, + 10 = 18, + 5 = 23), so
     * each step's time depends on the steps before it. Habit types 1 to 4 get today's 7:00, 8:00,
     * 18:00 and 23:00.
     */
    private fun insertActionHistory(context: Context) {
        // 4つの行動履歴を追加
        val historyData = Calendar.getInstance()
        DateUtils.clearTimeOfDay(historyData)
        historyData[Calendar.HOUR_OF_DAY] = 0 // 12:00AM

        historyData.add(Calendar.HOUR, 7) // 7:00AM
        insertHabitHistory(context, 1, historyData)

        historyData.add(Calendar.HOUR, 1) // 8:00AM
        insertHabitHistory(context, 2, historyData)

        historyData.add(Calendar.HOUR, 10) // 18:00PM
        insertHabitHistory(context, 3, historyData)

        historyData.add(Calendar.HOUR, 5) // 23:00PM
        insertHabitHistory(context, 4, historyData)

        showToast(context, "行動履歴を登録しました")
        dismissDialog()
    }

    /**
     * Uses the same four times as insertActionHistory, but replaces summary rows instead of
     * appending history rows.
     */
    private fun insertTrainingHistory(context: Context) {
        // 4つの習慣情報を追加
        val historyData = Calendar.getInstance()
        DateUtils.clearTimeOfDay(historyData)
        historyData[Calendar.HOUR_OF_DAY] = 0 // 12:00AM

        historyData.add(Calendar.HOUR, 7) // 7:00AM
        replaceHabitSummary(context, 1, historyData)

        historyData.add(Calendar.HOUR, 1) // 8:00AM
        replaceHabitSummary(context, 2, historyData)

        historyData.add(Calendar.HOUR, 10) // 18:00PM
        replaceHabitSummary(context, 3, historyData)

        historyData.add(Calendar.HOUR, 5) // 23:00PM
        replaceHabitSummary(context, 4, historyData)

        showToast(context, "習慣情報を登録しました")
        dismissDialog()
    }

    private fun insertTvFavorites(context: Context) {
        val now = System.currentTimeMillis()
        val from = now - TimeUnit.MINUTES.toMillis(10)
        val to = now + TimeUnit.DAYS.toMillis(1)
        // The window runs from 10 minutes ago to one day ahead. A null cursor returns here without
        // a toast and without closing the menu.
        val cursor = ProgramStore.queryPrograms(context, from, to) ?: return

        // 3件に1件を気になる番組にする
        var i = 0
        while (cursor.moveToNext()) {
            // The counter rises before the check, so rows 3, 6, 9 and so on are marked; with 7
            // rows, rows 3 and 6 are marked.
            i++
            if (i % 3 != 0) continue

            val values = ContentValues()
            val where = "PROGRAM_ID='" + cursor.getString(cursor.getColumnIndex("PROGRAM_ID")) + "'"
            values.put("INTEREST_KEYWORD", "デバッグテスト")
            context.contentResolver.update(EpgContract.contentUri, values, where, null)
        }
        // count is the number of programs in the window, not the number marked, so the success
        // toast is chosen whenever the query returned any rows.
        val count = cursor.count
        cursor.close()
        if (count > 0) {
            showToast(context, "気になるテレビを登録しました")
        } else {
            showToast(context, "テレビ番組情報がありません！！！！")
        }

        dismissDialog()
    }
}
