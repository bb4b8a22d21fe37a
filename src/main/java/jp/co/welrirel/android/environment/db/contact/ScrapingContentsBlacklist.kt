/*
 * Provider authority, table, listener type and column names for blacklist entries.
 */
package jp.co.welrirel.android.environment.db.contact

import android.net.Uri

class ScrapingContentsBlacklist {
	companion object {
		const val AUTHORITY = "jp.co.welrirel.android.emopar.provider.scrapingcontents"
		const val TABLE_NAME = "blacklist"
		const val LISTENER_TYPE = "ScrapingContentsBlacklist"
		const val CL_BLACKLIST_TYPE = "type"
		const val CL_BLACKLIST_VALUE = "value"
		val URI_BLACKLIST = Uri.parse(
			"content://" + AUTHORITY + "/" + TABLE_NAME)
	}
}
