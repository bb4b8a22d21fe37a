/*
 * Checks checkLaunchConditions first; if they fail, it sets the store's priority to INVISIBLE and
 * stops. Otherwise it stores a RegionalFoodData record under a preference key. Depending on
 * DeviceCapabilities.isAvailable(), it then either asks for the screen to be turned off and holds
 * a wake lock for 5000 ms, or just confirms with a toast.
 */
package app.debug2;

import app.collector.RegionalFoodData;

import app.model.SpeechPriority;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import settings.AppPreferences;

import app.device.DeviceCapabilities;

/**
 * ご当地グルメスポットのデバッグデータセット
 */
public class RegionalFoodDebug extends DebugItem {
	public RegionalFoodDebug( final Context context ){
        super( context );
	}

	@Override
	public String getTitle() {
		return "ご当地グルメ";
	}

	@Override
	public String getKey() {
		return "RegionalFood";
	}

	@Override
	public void showDialog(){
    	if( !checkLaunchConditions() ){
            //起動条件を満たさない場合は不可視にしておく
            getStore().setPriority( SpeechPriority.INVISIBLE );
            return;
        }

        final Location location = new Location( "DebugData" );
        location.setLatitude(36.039);
        location.setLongitude(136.26);
        final RegionalFoodData spot =  new RegionalFoodData(
                "越前おろしそば", "エチゼンオロシソバ", "福井県", "ぐるたび事務局",
                "https://gurutabi.gnavi.co.jp/i/i_509/" );

        //ローカルストレージに保存
        final AppPreferences pref = AppPreferences.getInstance();
        pref.putObject( "RegionalFoodDataKey", spot );

        // Only this branch calls acquireWakeLock, and its 5000L matches the five seconds named in
        // the toast.
        if( DeviceCapabilities.isAvailable() ) {
            Toast.makeText( getContext(), "画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT ).show();
            acquireWakeLock( 5000L );
        } else {
            Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
        }
    }
}
