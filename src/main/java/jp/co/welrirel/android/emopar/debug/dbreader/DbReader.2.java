package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;

import java.util.List;

/** 
 * DBの表示クラス 
 */
public interface DbReader {
	
	/**
	 * DBからのデータ読み込み
	 * @param context コンテキスト
	 * @return 文字列を各行に対応する要素とするリスト
	 */
	List readItems(Context context);
	
	/**
	 * リストアイテムを選択した際に呼ばれるメソッド
	 * @param context コンテキスト
	 * @param index 選択したリストアイテムのインデックス
	 */
	void openItem(Context context, int index);

	/**
	 * タイトルを表す文字列の取得
	 * @return タイトルを表す文字列
	 */
	String getTitle();
}
