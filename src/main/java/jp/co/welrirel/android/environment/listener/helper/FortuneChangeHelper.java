/*
 * Passes the date string found under FORTUNEDATE in the Bundle to a QueryResultListener. getName
 * reports the kind "Fortune".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.QueryResultListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 星座占い日付の変更を通知する
 * 
 * <p>
 * 星座占い日付の変更を通知します。
 * </p>
 * 
 * 
 */
public class FortuneChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 * 
	 */
	public FortuneChangeHelper() {}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "Fortune";
	}
	
	
	
	/**
	 * 星座占い日付の変更を通知する
	 * 
	 * @param listener
	 *            星座占い日付リスナーの実装
	 * @param data
     *            星座占いDateの情報 指定しない場合nullが設定される
	 * 
	 */
	@Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
		// A null Bundle is tolerated: the listener then receives null, just as it does when the
		// FORTUNEDATE entry is absent. The listener must therefore handle a null date.
		String date = null;
	    if (data != null) {
	        date = data.getString("FORTUNEDATE");
	    }
		((QueryResultListener) listener).onQueryResult(date);
	}
}
