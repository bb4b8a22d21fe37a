/*
 * Opens URLs and intents from the deck and bubble, and logs each opening through recordNewsEvent
 * to ActionLogger. Each activity holds one Custom Tabs connection, created by bindCustomTabs and
 * dropped by unbindCustomTabs, so the two calls should be paired per activity. HTTP view intents
 * go to a Custom Tab, intents that GadgetViewer recognises are broadcast, and others start as
 * new-task activities. On a locked keyguard, intents are wrapped by DelayedIntentSender and marked
 * with UnlockDelay, and the calling activity is finished.
 */
package app.deck

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.keyguard.KeyguardStateHelper
import logging.ActionLogger
import app.util.DebugLog
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.gripsupporter.gadget.DelayedIntentSender
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

/** デッキとバブルからurlやintentを開く処理 */
object DeckUtils {

/** url open時に使用する Custom Tabs */
private val customTabsConnections: MutableMap<Activity, CustomTabsServiceConnection> = LinkedHashMap()

/** Custom Tabsとbindする */
fun bindCustomTabs(activity: Activity) {
    DebugLog.d("DeckUtils", "bindCustomTabs:${activity}")
    // A second bind for the same activity does nothing, so no duplicate connection is created.
    if (customTabsConnections[activity] == null) {
        customTabsConnections[activity] = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(componentName: ComponentName, customTabsClient: CustomTabsClient) {
                DebugLog.d("DeckUtils", "CustomTabs connected")
                // warmup with flags 0 asks the browser to pre-initialise so later launchUrl calls
                // open faster.
                customTabsClient.warmup(0L)
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }
        CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", customTabsConnections[activity]!!)
    }
}

/** ActivityのCustom Tabsとのbindを解除する */
fun unbindCustomTabs(activity: Activity) {
    DebugLog.d("DeckUtils", "unbindCustomTabs:${activity}")
    // Removing the entry after unbinding lets a later bindCustomTabs create a fresh connection.
    if (customTabsConnections[activity] != null) {
        activity.unbindService(customTabsConnections[activity]!!)
        customTabsConnections.remove(activity)
    }
}

/**
 * DPをピクセル数に変換する
 */
fun dpToPx(context: Context, dp: Int): Int {
    val density = context.resources.displayMetrics.density
    // Adding 0.5 rounds to the nearest pixel; for example, 3 dp at density 2.625 gives 7.875 + 0.5
    // = 8.375, which becomes 8.
    return (dp * density + 0.5f).toInt()
}

/**
 * vector drawableをBitmapに変換する
 */
fun getDrawableBitmap(context: Context?, resId: Int): Bitmap {
    // A null context throws NullPointerException here.
    val drawable = ContextCompat.getDrawable(context!!, resId)
    return when (drawable) {
        is BitmapDrawable -> {
            drawable.bitmap
        }

        is VectorDrawable -> {
            vectorToBitmap(drawable)
        }

        else -> {
            // Drawable types other than bitmap and vector, such as shape drawables, are rejected.
            throw IllegalArgumentException("Unsupported drawable type")
        }
    }
}

fun vectorToBitmap(vectorDrawable: VectorDrawable): Bitmap {
    // The bitmap uses the drawable's intrinsic size; a vector without a positive intrinsic width
    // or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(
        vectorDrawable.intrinsicWidth,
        vectorDrawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // Bounds must match the canvas, or the vector would draw at whatever bounds it had before.
    vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
    vectorDrawable.draw(canvas)
    return bitmap
}

/** Intent action，data からURLを開くintentを判定する */
@JvmStatic
fun isHttpViewIntent(intent: Intent): Boolean {
    val uri = intent.dataString ?: return false
    return intent.action.equals(Intent.ACTION_VIEW) && (uri.startsWith("http", false) || uri.startsWith("https", false))
}

/** Custom Tabsでurlを開く */
@JvmStatic
fun openInCustomTab(activity: Activity, intent: Intent) {
    val customTabIntent = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setToolbarColor(activity.getColor(R.color.color_brand))
        .setCloseButtonIcon(getDrawableBitmap(activity, R.drawable.ic_back_arrow))
        .addDefaultShareMenuItem()
    // The data URI is force-unwrapped; callers check it first with isHttpViewIntent.
    customTabIntent.build().launchUrl(activity, intent.data!!)
}

/** Custom Tabsでurlを開く */
@JvmStatic
fun openInCustomTabFromContext(context: Context, intent: Intent) {
    val customTabIntent = CustomTabsIntent.Builder()
        .setShowTitle(true)
        .setToolbarColor(context.getColor(R.color.color_brand))
        .setCloseButtonIcon(getDrawableBitmap(context, R.drawable.ic_back_arrow))
        .addDefaultShareMenuItem()
        .build()
    // A new-task flag is needed because the launch may come from a non-Activity context, unlike
    // openInCustomTab.
    customTabIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    customTabIntent.launchUrl(context, intent.data!!)
}

/** intentの種類に応じて開き、操作ログを記録する */
fun openIntentWithBubble(activity: Activity, intent: Intent?, name: String, text: String, addUnlockDelay: Boolean = false) {
    try {
        // With a null intent nothing is opened, but the event is still recorded with a null news
        // id.
        if (intent != null) {
            // This path returns before the recordNewsEvent call below. openInBrivaTec logs only
            // for care-list intents.
            if (addUnlockDelay && KeyguardStateHelper.isKeyguardLocked(activity)) {
                // ロック中はUnlockDelayをつけて起動する
                openInBrivaTec(activity, intent, name, text)
                return
            } else {
                when {
                    isHttpViewIntent(intent) -> {
                        openInCustomTab(activity, intent)
                    }

                    GadgetViewer.isStartBrowserIntent(intent) -> {
                        // ブラウザ起動用のintentはブロードキャストで送る
                        activity.sendBroadcast(intent)
                    }

                    else -> {
                        // The flag is added to the caller's intent object itself.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    }
                }
            }
        }
        // 操作ログを記録
        recordNewsEvent(activity.applicationContext, intent, name, text, "bubble")
    } catch (e: ActivityNotFoundException) {
        if (intent != null) {
            // The toast text depends on the intent's shape: an http view intent means no browser,
            // and an intent without an action is an explicit-component launch.
            val toastString = when {
                intent.action == Intent.ACTION_VIEW
                        && intent.data != null
                        && intent.data.toString().startsWith("http") -> {
                    //ブラウザアプリがない場合
                    activity.getString(R.string.browser_not_found)
                }

                intent.action == null -> {
                    //からだメイトのアプリがない場合
                    if (intent.component?.packageName == "jp.co.welrirel.android.karadamate") {
                        activity.getString(R.string.kdamate_not_found)
                    } else {
                        activity.getString(R.string.intent_not_found)
                    }
                }

                else -> activity.getString(R.string.intent_not_found)
            }

            Toast.makeText(
                activity.applicationContext,
                toastString,
                Toast.LENGTH_SHORT
            ).show()
        }
        // NullPointerException is also swallowed, for example from a missing data URI in the
        // Custom Tab path.
        e.printStackTrace()
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }
}

/**
 * ロック画面からユニットを開く場合にUnlockDelayをつけて開く
 */
private fun openInBrivaTec(
    activity: Activity,
    intent: Intent,
    title: String,
    content: String
) {
    try {
        // Care-list intents open directly without the delay wrapper and are logged with type
        // "brivatec"; other intents in this method are not logged.
        if (intent.hasExtra("open_carelist")) {
            // ケアリストの場合はfrom_lockをつけてそのまま開く
            intent.putExtra("from_lock", true)
            activity.startActivity(intent)
            recordNewsEvent(activity.applicationContext, intent, title, content, "brivatec")
        } else {
            // それ以外はUnlockDelayつきのintentを作成して開く
            val safeContent = if (content.length > 500) { content.substring(0, 500) } else { content }
            // The wrapper gets the title and content cut to the first 500 characters.
            val brivaTecIntent = DelayedIntentSender.createTypedDelayedIntent(activity, intent, title, safeContent, true, true, "brivatec")
            // The unlock-delay marker is put on the original intent, not on brivaTecIntent.
            UnlockDelay.putUnlockDelay(intent)
            // The wrapper itself is tested, so it opens in a Custom Tab only if it is an HTTP view
            // intent.
            if (isHttpViewIntent(brivaTecIntent)) {
                openInCustomTab(activity, brivaTecIntent)
            } else {
                activity.startActivity(brivaTecIntent)
            }
            // The calling activity closes after the wrapped launch; the care-list path leaves it
            // open.
            activity.finish()
        }
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }
}

/** デッキのメニューからintentを開き、操作ログを記録する */
fun openDeckMenu(activity: Activity, intent: Intent, name: String, text: String, addUnlockDelay: Boolean) {
    // The chosen string serves both as the log type and as the launch branch below.
    val action = when {
        addUnlockDelay && KeyguardStateHelper.isKeyguardLocked(activity) ->
            "deck_menu_lock"

        else ->
            "deck_menu"
    }
    // Logging happens before launching and nothing here catches exceptions, so a failing
    // startActivity is still logged and its exception reaches the caller.
    recordNewsEvent(activity.applicationContext, intent, name, text, action)
    when (action) {
        "deck_menu_lock" -> {
            val lockIntent = DelayedIntentSender.createTypedDelayedIntent(
                activity,
                intent,
                name,
                text,
                true,
                true,
                "brivatec"
            )
            // Unlike openInBrivaTec, text is passed to the wrapper without truncation.
            UnlockDelay.putUnlockDelay(intent)
            activity.startActivity(lockIntent)
            activity.finish()
        }
        else ->
            activity.startActivity(intent)
    }
}

/** 操作ログを記録する(textは500文字まで) */
fun recordNewsEvent(context: Context, intent: Intent?, name: String, text: String, type: String) {
    val safeContent =
        if (text.length > 500) {
            // For example, a 620-character text is logged as its first 500 characters.
            text.substring(0, 500)
        } else {
            text
        }
    // The news id is null when the intent is null or has no "news_id" extra.
    val newsId = intent?.getStringExtra("news_id")
    ActionLogger.record(
        context,
        name,
        System.currentTimeMillis(),
        safeContent,
        type,
        newsId
    )
}
}
