package jp.co.welrirel.android.environment.db.data

/**
 * 鉄道遅延情報
 * @param id ID
 * @param lineId 路線ID
 * @param flag フラグ
 * @param infoId 路線情報を一意に識別するためのID
 * @param followupNum フォローアップ番号
 * @param occurrenceTime 発生日時
 * @param publishTime 発行日時
 * @param lineName 路線名
 * @param category カテゴリ
 * @param situation 事象
 * @param cause 原因
 * @param fnTimestamp タイムスタンプ
 */
class SyviVexData (
    val id: Long,
    val lineId: String,
    val flag: String,
    val infoId: String,
    val followupNum: String,
    val occurrenceTime: Long,
    val publishTime: Long,
    val lineName: String,
    val category: String,
    val situation: String,
    val cause: String,
    val fnTimestamp: String
) {

    /**
     *　Id無しコンストラクタ
     */
    constructor(
        lineId: String,
        flag: String,
        infoId: String,
        followupNum: String,
        occurrenceTime: Long,
        publishTime: Long,
        lineName: String,
        category: String,
        situation: String,
        cause: String,
        fnTimestamp: String
    ): this(
        -1L, lineId, flag, infoId, followupNum, occurrenceTime, publishTime, lineName, category, situation, cause, fnTimestamp
    )
}
