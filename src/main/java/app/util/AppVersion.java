/*
 * Reads the installed package's version code and keeps the last two distinct codes in the default
 * shared preferences. recordVersion calls getVersionCode, returns early on failure, and writes
 * only when the code has changed.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

/**
 * アプリのバージョンに関する情報を取得・保持する。
 */
public abstract class AppVersion {
	
	/**
	 * Android マニフェストファイルからアプリのバージョンコードを取得する。
	 * @param context コンテキスト
	 * @return バージョンコード
	 * 
	 * バージョンコードが取得出来なかった場合は-1
	 */
	public static int getVersionCode(final Context context) {
		// -1 is the failure sentinel that the caller checks before doing anything else.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only printed, and the method still returns -1.
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * SharedPreferences に保存されている自身のバージョンと、実際のバージョンを比較し、
	 * 一致しない場合は更新する。
	 * @param context コンテキスト
	 */
	public static void recordVersion(final Context context) {
		int actualVersion = getVersionCode(context);
		// バージョン取得に失敗した場合は何もしない
		if (actualVersion < 0) return;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// On the first run nothing is stored yet, so this returns -1. That -1 is then saved as the
		// previous version.
		int versionPreviousRecord = pref.getInt("preference_current_version", -1);
		// This writes only on a change. For example, with 12 recorded and 13 installed, previous
		// becomes 12 and current becomes 13. Repeat calls on version 13 write nothing.
		if (actualVersion != versionPreviousRecord) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("preference_previous_version", versionPreviousRecord);
			edit.putInt("preference_current_version", actualVersion);
			// apply() commits to memory at once and writes to disk in the background, so no result
			// or failure is reported here.
			edit.apply();
		}
	}
}
