package jp.co.welrirel.android.environment.db.data

/**
 * 鉄道乗換案内情報
 * @param id ID
 * @param lineSections 路線セクションリスト
 * @param timestamp タイムスタンプ
 * @param status 経路の結果
 */
class RailLineRoute(
    val id: Long,
    val lineSections: ArrayList<LineSection>,
    val timestamp: Long,
    val status: Int
) {
    /**
     * Sections are joined with ", " and the status follows with no separator, so an empty list
     * gives "id:1 status:0".
     */
    override fun toString(): String {
        return "id:${id} ${lineSections.joinToString(", ")}status:${status}"
    }
}
