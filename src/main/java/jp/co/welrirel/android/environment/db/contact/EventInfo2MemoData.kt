/*
 * Plain holder pairing an indexed, named coordinate with a Long date.
 */
package jp.co.welrirel.android.environment.db.contact

class EventInfo2MemoData(
    var index : Int,
    var name : String,
    var latitude: Double,
    var longitude: Double,
    var date: Long)
