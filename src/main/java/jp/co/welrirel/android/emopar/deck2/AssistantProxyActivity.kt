/*
 * Routes an assistant launch according to the stored policy agreement. When the flag is true, it
 * starts BrivaTecActivity2 in a new, cleared task with no animation and no recents entry.
 * Otherwise it opens StartupTutorialActivity through DeckUtils.openIntentWithBubble.
 */
package jp.co.welrirel.android.emopar.deck2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.deck.DeckUtils
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity

class AssistantProxyActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
		// A null preference store or a missing key counts as not agreed, because only an exact
		// true passes the comparison.
		if (prefs?.getBoolean("preference_acceptable_policy_agreement", false) == true) {
			Intent().setClass(applicationContext, BrivaTecActivity2::class.java)
				.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
						Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK
				)
				.let {
					startActivity(it)
				}
		} else {
			Intent().setClass(applicationContext, StartupTutorialActivity::class.java)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.let {
					DeckUtils.openIntentWithBubble(
						this,
						it,
						"AssistantButton",
						"Startup",
						false
					)
				}
		}
	}
}
