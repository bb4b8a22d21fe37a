package app.deck

import android.content.Intent

object UnlockDelay {

    /**
     * Readers of the extra must use this same key.
     */
    val UNLOCK_DELAY_TIME = "unlock_delay_time"

    /**
    * Puts the unlock delay time extra (300) into [intent].
    */
    @JvmStatic
     fun putUnlockDelay(intent: Intent) {
        // The unit of 300 is set by whatever reads this key.
        intent.putExtra(UNLOCK_DELAY_TIME, 300)
    }
}
