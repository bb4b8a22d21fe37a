/*
 * Builds a LandmarkData record for one service area at fixed coordinates and wraps it in a
 * LandmarkDistanceData and a LandmarkParcel. The parcel is stored under a preference key, and a
 * toast confirms it.
 */
package app.debug2;

import app.landmark.LandmarkParcel;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import settings.AppPreferences;

/**
 * サービスエリア情報のデバッグデータ設定
 */
public class SapaDebug extends DebugItem {
	public SapaDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "サービスエリア";
	}

	@Override
	public String getKey() {
		return "SAPA";
	}

	@Override
	public void showDialog() {
        final Location location = new Location( "debug" );
        location.setLatitude( 34.367265);
        location.setLongitude( 132.31583700000002 );

        final LandmarkData data = new LandmarkData( "宮島SA（上り）", "", location, 500, "", "",
				"https://www.walkerplus.com/spot/ar0834s48210/", LandmarkData.LandmakDataType.SH_SIGHTSEEING_SAPA );

        // The LandmarkDistanceData gets 0.0f for both float values and a new Location whose
        // latitude and longitude stay at the Location default of 0.0.
        final LandmarkParcel spot = new LandmarkParcel( new LandmarkDistanceData(data, 0.0f, 0.0f, new Location( "debug" ) )
                , "", "", "https://www.walkerplus.com/spot/ar0834s48210/");

        //ローカルストレージに保存
        final AppPreferences pref = AppPreferences.getInstance();
        pref.putObject( "SAPADataKey", spot );

      	Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
