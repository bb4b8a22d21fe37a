/*
 * Pulls the play state plus artist, title and album from the Bundle and passes them to an
 * ActionListener in that order. getName reports the kind "MusicInfo".
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.ActionListener;
import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * ミュージック情報の変更を通知する
 * 
 * <p>
 * ミュージック情報の変更を通知します。
 * </p>
 * 
 */
public class MusicInfoChangeHelper extends ListenerChangeHelper {

	/**
	 * コンストラクタ
	 */
	public MusicInfoChangeHelper() {
	}

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類
	 * 
	 */
	@Override
	public String getName() {
		return "MusicInfo";
	}
	
	/**
	 * ミュージック情報の変更を通知する
	 * 
	 * @param listener
	 *            音楽リスナーの実装
	 * @param data
	 *            音楽データ
	 * 
	 */
	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
		// A missing PlayState arrives as 0 and missing text fields as null; none of the values are
		// checked before the callback.
		int state = data.getInt("PlayState");
		String artist = data.getString("MusicArtist");
		String title = data.getString("MusicTitle");
		String album = data.getString("MusicAlbum");
		
		((ActionListener) listener).onActionRecorded(state, artist, title, album);
	}
}
