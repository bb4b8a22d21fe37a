/*
 * Ignores the incoming Bundle and builds its callback from the current date plus two values read
 * through AnniversaryDao with this helper's context. It hands all three strings to a
 * TripleStringListener. getName reports the kind "Anniversary".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.db.AnniversaryDao;

import app.environment.listener.EnvListener;
import app.environment.listener.TripleStringListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * アニバーサリー番号の変更を通知する
 * 
 * <p>
 * アニバーサリー番号の変更を通知します。
 * </p>
 * 
 */
public class AnniversaryChangeHelper extends ListenerChangeHelper {
	
	/**
	 * コンストラクタ
	 * 
	 */
	public AnniversaryChangeHelper() {
		
	}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "Anniversary";
	}
	
	/**
	 * アニバーサリー番号の変更を通知する
	 * 
	 * @param listener
	 *            アニバーサリーリスナーの実装
	 * @param data
	 *            アニバーサリー番号
	 */
	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// Formats today's device date as eight digits (year, month, day) with the US locale, so
		// the digits stay ASCII whatever the device locale is.
		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String name = AnniversaryDao.getAnniversaryName(getContext());
		String flag = AnniversaryDao.getAnniversaryFName(getContext());

		((TripleStringListener) listener).onTripleString(date, name, flag);
	}
}
