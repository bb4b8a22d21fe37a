package jp.co.welrirel.android.environment.db.data

/**
 * 急上昇トレンド用データクラス
 *
 * @property index 主キー
 * @property word 急上昇ワード
 * @property wordKana 急上昇ワードの読み
 * @property traffic トラフィックの情報
 * @property desc 検索ボリュームに関する概要
 * @property pubDate 配信された時間
 * @property newsTitle1 1つ目のニュース記事見出し
 * @property newsUrl1 1つ目のニュース記事のURL
 * @property newsSource1 1つ目のニュース記事の配信媒体
 * @property newsTitle2 2つ目のニュース記事見出し
 * @property newsUrl2 2つ目のニュース記事のURL
 * @property newsSource2 2つ目のニュース記事の配信媒体
 * @property updateAt データ更新時刻
 */
data class GoogleTrendData(
    var index: Int,
    var word: String,
    var wordKana: String,
    var traffic: String,
    var desc: String?,
    var pubDate: Long,
    var newsTitle1: String?,
    var newsUrl1: String?,
    var newsSource1: String?,
    var newsTitle2: String?,
    var newsUrl2: String?,
    var newsSource2: String?,
    var updateAt: Long
)
