package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;

import java.util.List;

/**
 * DB内の検索処理共通機能を切り出したクラス
 *
 */
public interface DbReader{
	/**
	 * DBを検索
	 * @param context アプリコンテキスト
	 * @return 検索結果の文字列リスト
	 */
	public List readItems(Context context);

	/**
	 * リストアイテムをクリック時の処理
	 * @param context アプリコンテキスト
	 * @param position クリックされた位置
	 */
	public void openItem(Context context, int position);

	/**
	 * ダイアログのタイトルを返す
	 * @return　ダイアログのタイトル文字列
	 */
	public String getTitle();
};
