/*
 * A named time span with an embedding string and an insert time; every field defaults to zero or
 * empty.
 */
package jp.co.welrirel.android.environment.db.contact

class VisitEventInfo2Data (var index: Int = 0,
                           var name: String = "",
                           var startTime: Long = 0L,
                           var endTime: Long = 0L,
                           var embedding: String = "",
                           var insertTime: Long = 0L)
