/*
 * Writes a set of MostFarVisit_ preference entries that describe a farthest point of the Distance
 * type over the ENTIRE period, then confirms with a toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.contact.MostFarVisit;

import settings.AppPreferences;

/**
 * 自宅から最も離れた位置のデバッグデータ設定
 */
public class MostFarVisitDebug extends DebugItem {

	public MostFarVisitDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "自宅から一番離れた";
	}

	@Override
	public String getKey() {
		return "MostFarVisit";
	}

	@Override
	public void showDialog() {
		// ローカルストレージに保存
		final AppPreferences pref = AppPreferences.getInstance();
		pref.putString( "MostFarVisit_TYPE", "Distance" );
		pref.putString( "MostFarVisit_PERIOD", MostFarVisit.Period.ENTIRE.toString() );
		pref.putDouble( "MostFarVisit_VALUE", 150000 );			// 最も離れた距離
		// The timestamp is one hour before now: 1000 * 60 * 60 = 3,600,000 ms is subtracted from
		// the current time.
		pref.putLong( "MostFarVisit_TIMESTAMP", System.currentTimeMillis() -  1000L * 60L * 60L );	// 最も離れた時刻
		pref.putDouble( "MostFarVisit_VALUE_DIFF", 10000 );		// 前回からの距離差分
		// This difference is a fixed span, not a point in time: 1000 * 60 * 60 * 24 * 3 =
		// 259,200,000 ms, which is three days.
		pref.putLong( "MostFarVisit_TIMESTAMP_DIFF", 1000L * 60L * 60L * 24L * 3L );	// 前回からの時間差分
		pref.putDouble( "MostFarVisit_LATITUDE", 35.7 );			// 最も離れた位置の緯度
		pref.putDouble( "MostFarVisit_LONGITUDE", 134.5 );		// 最も離れた位置の経度

		Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
