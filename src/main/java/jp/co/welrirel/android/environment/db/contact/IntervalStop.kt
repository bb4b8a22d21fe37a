/*
 * Listener-type name plus a status key derived from it by concatenation.
 */
package jp.co.welrirel.android.environment.db.contact

class IntervalStop {

	companion object {
		const val LISTENER_TYPE = "IntervalStop"
		const val KEY_DETECT_STATUS = LISTENER_TYPE + "CatcherKeyStatus"
	}

}
