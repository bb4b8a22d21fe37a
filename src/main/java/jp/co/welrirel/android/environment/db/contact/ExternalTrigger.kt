/*
 * Shared string constants for an intent action, its event-ID key and a listener type.
 */
package jp.co.welrirel.android.environment.db.contact

class ExternalTrigger {

	companion object {
		const val ACTION_SEND_TRIGGER = "jp.co.welrirel.android.environment.action.SEND_EXTERNAL_TRIGGER"
		const val EXTRA_KEY_EVENTID = "EXTRA_EVENTID"
		/**
		 * Holds the same string as EXTRA_KEY_EVENTID, so either key reaches one entry.
		 */
		const val BUNDLE_KEY_EVENTID = "EXTRA_EVENTID"
		const val LISTENER_TYPE = "ExternalTrigger"
	}
}
