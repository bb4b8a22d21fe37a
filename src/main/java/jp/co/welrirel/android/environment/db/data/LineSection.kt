package jp.co.welrirel.android.environment.db.data

/**
 * 路線の区間データクラス.
 * @property id 主キー
 * @property rideStation 乗車駅
 * @property rideStationCode 乗車駅コード
 * @property getOffStation 降車駅
 * @property getOffStationCode 降車駅コード
 * @property line 路線名
 * @property lineColor 路線色
 * @property rescueCode 交通機関コード
 * @property rescueName 交通機関名
 * @property readName 路線の読み
 */
class LineSection(
    val id: Long,
    val rideStation: String,
    val rideStationCode: String,
    val getOffStation: String,
    val getOffStationCode: String,
    val line: String,
    val lineColor: String,
    val rescueCode: String,
    val rescueName: String,
    val readName: String
) {
    fun getLineColorInt(): Int {
        return try {
            // Parses hex without a "#" or "0x" prefix, e.g. "FF0000" gives 16711680. Unparseable
            // text gives 0, and so does anything above 7FFFFFFF, such as "FFFF0000".
            lineColor.toInt(16)
        } catch (e: NumberFormatException) {
            0
        }
    }

    override fun toString(): String {
        // Example: ride station A, line L and get-off station B give "A-[L]-B".
        return "$rideStation-[$line]-$getOffStation"
    }
}
