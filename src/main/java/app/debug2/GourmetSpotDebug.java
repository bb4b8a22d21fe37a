/*
 * Builds one fixed GourmetData record, stores it in AppPreferences under a preference key, and
 * then confirms with a toast that uses the title from getTitle.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.GourmetData;

import settings.AppPreferences;

/**
 * グルメスポット情報のデバッグデータ設定
 */
public class GourmetSpotDebug extends DebugItem {
	public GourmetSpotDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "グルメスポット";
	}

	@Override
	public String getKey() {
		return "GourmetSpot";
	}

	@Override
	public void showDialog() {
        // The two timestamps are computed from the current time, so each call stores values 5 and
        // 7 days before now. For example, at time T they are T minus 432,000,000 ms and T minus
        // 604,800,000 ms.
        final GourmetData data = new GourmetData( 1, "大砲ラーメン 天神今泉店", "たいほうらーめん てんじんいまいずみてん",
                33.5872205843, 130.4003564988,
				"https://retty.me/area/PRE40/ARE122/SUB64003/100000039022/", "Retty", "133",
                "access", "address", "ラーメン", "desc", "price", 4.0, 20,
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis( 5 ),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis( 7 ),
                "retty", "ラーメン" );

        //ローカルストレージに保存
        final AppPreferences pref = AppPreferences.getInstance();
        pref.putObject( "GourmetSpotPlannerDataKey", data );

      	Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
