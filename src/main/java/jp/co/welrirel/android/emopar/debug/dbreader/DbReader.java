package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;

import java.util.List;

/**
 * DB内の検索処理共通機能を切り出したクラス
 * DBの表示クラス 
 *
 */
public interface DbReader{
	/**
	 * DBを検索
	 * DBからのデータ読み込み
	 * @param context アプリコンテキスト
	 * @param context コンテキスト
	 * @return 検索結果の文字列リスト
	 * @return 文字列を各行に対応する要素とするリスト
	 */
	public List readItems(Context context);

	/**
	 * リストアイテムをクリック時の処理
	 * リストアイテムを選択した際に呼ばれるメソッド
	 * @param context アプリコンテキスト
	 * @param context コンテキスト
	 * @param position クリックされた位置
	 * @param index 選択したリストアイテムのインデックス
	 */
	public void openItem(Context context, int position);

	/**
	 * ダイアログのタイトルを返す
	 * タイトルを表す文字列の取得
	 * @return　ダイアログのタイトル文字列
	 * @return タイトルを表す文字列
	 */
	public String getTitle();
};
