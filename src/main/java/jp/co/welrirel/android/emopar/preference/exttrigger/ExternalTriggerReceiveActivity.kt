/*
 * Handles a launch that carries a matching identifier extra; without it, the task is closed. With
 * it, the activity either forwards to a consent or settings screen, or shows the trigger layout,
 * sends a local broadcast and closes itself after a delay. The consent checks run in order:
 * PreferenceStore's policy flag comes first, then ConsentPreferenceManager, so an unagreed policy
 * wins over a pending re-consent. The broadcast only reaches receivers that match the companion
 * object's action and event-id extra.
 */
package jp.co.welrirel.android.emopar.preference.exttrigger

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.consent.ConsentPreferenceManager
import app.device.loadWallpaperBitmap
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck2.DeckActivity2
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity
import jp.co.welrirel.android.emopar.preference.ReConsentActivity
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity
import app.settings.PreferenceStore

/**
 * 外部トリガー受信アクティビティ<br>
 *
 * 規約同意後、外部トリガーが有効な場合、黒画面を表示し<br>
 * LocalBroadcast(ExternalTrigger)を送信する<br>
 * 黒画面表示時間は4000(msec)とする<br>
 * 黒画面表示後、アクティビティを終了する
 *
 */
class ExternalTriggerReceiveActivity : Activity(){
    /**
     * finish時のアニメーションを無効にするための拡張関数
     */
    fun Activity.finishWithoutTransition() {
        finish()
        // Zero for both animation resources suppresses the exit animation, and calling it right
        // after finish makes it apply to this closing transition.
        overridePendingTransition(0, 0)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null or different extra fails the case-insensitive comparison below, so a launch
        // without the expected value ends in finishAndRemoveTask.
        val extraValue = intent.getStringExtra(ExternalTriggerReceiveActivity.Companion.EXTRA_ID)
        //ExtraIDチェック
        if(ExternalTriggerReceiveActivity.Companion.EXTRA_ID_VALUE.equals(extraValue, ignoreCase = true)) {
            //規約同意済みかチェック(AppContextから取得)
            val store = PreferenceStore(applicationContext)
            // Stays null only when both consents are complete but the external trigger is off; the
            // fallback below then picks the settings screen.
            var nextActivity: Intent? = null
            if(!store.isPolicyAgreed()) {
                //規約同意済みでない場合はStartupTutorialActivityを起動する
                nextActivity = Intent().setClass(this, StartupTutorialActivity::class.java)
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                val consent = ConsentPreferenceManager.getInstance(this.applicationContext)
                if (consent.hasNotAgreed()) {
                    nextActivity = Intent().setClass(this, ReConsentActivity::class.java)
                    nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                } else if (store.isExternalTriggerEnabled()) {
                    //黒画面のLayoutを表示する
                    setContentView(R.layout.activity_exttrigger_receive)
                    //システムUIを非表示にする
                    this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    //背景画像を読み込み
                    val wallpaper = loadWallpaperBitmap(applicationContext)
                    // A null wallpaper leaves the layout's own background in place.
                    wallpaper?.let {
                        this.getWindow().getDecorView().setBackground(BitmapDrawable(this.getWindow().getDecorView().getResources(), it))
                    }
                    //トリガー送信
                    //ローカルブロードキャスト送信
                    val broadcastIntent = Intent(ACTION_SEND_EXTERNAL_TRIGGER)
                    // Receivers tell this event apart by the EXTRA_EVENTID extra, whose value here
                    // is "ExternalTrigger".
                    broadcastIntent.putExtra(EXTRA_EVENTID, EVENTID_EXTERNAL_TRIGGER_VALUE)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)
                    //一定時間(4000msec)後に自動的にActivityを閉じる
                    val activity = this
                    // The delayed finish runs on the looper of the thread running onCreate. The
                    // return skips the startActivity and finish below, so the screen stays up for
                    // TIME_UNTIL_FINISH, 4000 ms.
                    Handler().postDelayed({ activity.finishWithoutTransition() }, TIME_UNTIL_FINISH)
                    return
                }
            }
            // NOTE: 外部トリガーが無効の場合
            if (nextActivity == null) {
                // 設定画面に遷移する
                nextActivity = Intent().setClass(this, EmoparSettingActivity::class.java)
                nextActivity.putExtra("from", DeckActivity2::class.java.name)
                nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Every forwarding path ends here: the chosen screen starts and this activity
            // finishes, so it does not remain on the back stack.
            startActivity(nextActivity)
            finish()
        }else{
            // finishAndRemoveTask also drops the task from the recents list, unlike the plain
            // finish used on the forwarding paths.
            finishAndRemoveTask()
        }
    }

    companion object {
        // ローカルブロードキャスト送信Action
        const val ACTION_SEND_EXTERNAL_TRIGGER = "jp.co.welrirel.android.environment.action.SEND_EXTERNAL_TRIGGER"
        // EVENTIDインテントキー
        const val EXTRA_EVENTID = "EXTRA_EVENTID"
        // 外部トリガーのEventID
        const val EVENTID_EXTERNAL_TRIGGER_VALUE = "ExternalTrigger"

        // 外部トリガーを認識するためのExtraID
        const val EXTRA_ID ="EXTRA_ID"
        // 外部トリガーを認識するためのExtraID値
        const val EXTRA_ID_VALUE = "e6c618e4-65da-48b1-a6d5-b5bbf6f65ec0"

        // 黒画面表示時間
        const val TIME_UNTIL_FINISH = 4000L
    }
}
