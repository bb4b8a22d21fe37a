/*
 * Builds the talk-style gadget's views from stored preferences each time it resumes, showing
 * either the next memo schedule or a message or fixed text. onResume keeps one RemoteViews in
 * remoteViews, which createViews later returns, and passes a second one to setViews. createViews
 * therefore returns null until onResume has run at least once. getFullScreenWallpaper maps the
 * same contents setting to a wallpaper asset path, with office and pedometer state choosing
 * variants, and falls back to the superclass for any other value.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.talkstyle

import android.content.Context
import android.text.format.DateFormat
import android.widget.RemoteViews
import app.device2.LorroDorManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget
import jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo.MemoGadgetRemoteViewsCreator
import app.memo.MemoData
import app.format.RemoteViewsProvider
import settings.AppPreferences

class TalkStyleGadget(context: Context) : SupporterGadget(context) {
    /**
     * Rebuilt on every onResume and read by createViews, so it always reflects the preferences at
     * the most recent resume.
     */
    private var remoteViews: RemoteViews? = null

    override fun onResume() {
        super.onResume()

        val pref = AppPreferences.getInstance()
        var str: String?

        if ("EmoMemoSchedule" == pref.getString("KeyTalkStyleGadgetContents")) {
            val data = pref.getObject("EmoMemoDisplayDataKey") as MemoData?
            val calendar = if (data != null) {
                // For example, a memo starting at 14:30 formats as "14時30分～", which becomes the
                // second line under the heading.
                DateFormat.format("kk'時'mm'分～'", data.startDate)
            } else {
                null
            }
            // With no memo data the second line is empty, leaving just the heading line and a
            // trailing newline.
            str = "この後の予定\n${calendar ?: ""}"
            remoteViews = RemoteViewsProvider.createImageOnly(
                context, null, str, null,
                context.getString(R.string.add_string_on_back_button)
            )
            // Memo views are built against the current time; if the creator returns null, setViews
            // is not called and earlier views stay in place.
            val views = MemoGadgetRemoteViewsCreator.createRemoteViews(context, data, System.currentTimeMillis())
            if (views != null) {
                setViews(views, null, null)
            }
        } else {
            // 0: user-defined message ("%n" marks line breaks), 1: fixed text
            str = when (pref.getInt("KeyTalkStyleGadgetType", 1)) {
                0 -> {
                    val string = pref.getString("KeyTalkStyleGadgetMessage")
                    // A missing message becomes empty text rather than null, so type 0 never
                    // yields null.
                    if (string != null) {
                        string.replace("%n", "\n")
                    } else {
                        ""
                    }
                }
                1 -> {
                    context.getString(R.string.talk_style_gadget_none)
                }
                else -> null
            }
            // Same call as the schedule branch, except the fourth argument is "" here instead of
            // null.
            remoteViews = RemoteViewsProvider.createImageOnly(context, null, str, "", context.getString(R.string.add_string_on_back_button))
            val views = RemoteViewsProvider.createImage(context, null, str, false)
            if (views != null) {
                setViews(views, null, null)
            }
        }
    }

    /**
     * Returns what the last onResume stored, or null before the first one.
     */
    override fun createViews(): RemoteViews? {
        return remoteViews
    }

    override fun getFullScreenWallpaper(): String? {
        val pref = AppPreferences.getInstance()
        var str: String? = null
        // An unmatched or null contents value leaves str null, so the superclass wallpaper is
        // used.
        when (pref.getString("KeyTalkStyleGadgetContents")) {
            "GetoffStation" -> {
                str = "fullscreen/fullscreen_wallpaper_getoffstation.webp"
            }
            "RegionalFood" -> {
                str = "fullscreen/fullscreen_wallpaper_aroundstation_groumet.webp"
            }
            "FamousSpot" -> {
                str = "fullscreen/fullscreen_wallpaper_aroundstation_famousspot.webp"
            }
            "OfficeInout" -> {
                str =
                    if (LorroDorManager.getInstance(context).getBoolean("StatusKeyInOffice", false))
                        "fullscreen/fullscreen_wallpaper_officein.webp"
                    else
                        "fullscreen/fullscreen_wallpaper_officeout.webp"
            }
            "Cafe" -> {
                str = "fullscreen/fullscreen_wallpaper_aroundstation_cafe.webp"
            }
            "EmoMemoSchedule" -> {
                str = "fullscreen/fullscreen_wallpaper_emomemo.webp"
            }
            "PedometerGoal" -> {
                // The half flag is checked first, so it wins when both flags are set; with neither
                // flag set, the goal image is used.
                str = if (pref.getBoolean("KeyPedometerGoalHalfAchieved", false)) {
                    "fullscreen/fullscreen_wallpaper_pedometergoal_half.webp"
                } else if (pref.getBoolean("KeyPedometerGoalAlmostAchieved", false)) {
                    "fullscreen/fullscreen_wallpaper_pedometergoal_almost.webp"
                } else {
                    "fullscreen/fullscreen_wallpaper_pedometergoal_goal.webp"
                }
            }
        }
        return str ?: super.getFullScreenWallpaper()
    }

    override fun getGadgetName(): String? {
        return "TalkStyle"
    }

    companion object
}
