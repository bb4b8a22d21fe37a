/*
 * Stores a LocationFix built from a fixed latitude 33 and longitude 123, together with the values
 * 99000.0 and 45.0, under a preference key, then shows a toast.
 */
package app.debug2;

import location.model.LocationFix;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import settings.AppPreferences;

/**
 * 自宅からの距離情報のデバッグデータ設定クラス
 */
public class HomeDistanceDebug extends DebugItem {

	public HomeDistanceDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "自宅からの距離";
	}

	@Override
	public String getKey() {
		return "Home";
	}

	@Override
	public void showDialog(){
        // The provider string only labels the Location; the coordinates are set by hand on the
        // next two lines.
        final Location current = new Location( "Debug" );
        current.setLatitude(33);
        current.setLongitude(123);

        final LocationFix fix = new LocationFix( current, 99000.0f, 45.0f );

        //ローカルストレージに保存
        final AppPreferences pref = AppPreferences.getInstance();
        pref.putObject( "HomePlannerDataKey", fix );

      	Toast.makeText( getContext(), "自宅からの距離をセットしました", Toast.LENGTH_SHORT ).show();
	}
}
