/*
 * Debug entry whose showDialog only shows a toast built from its title; it writes no preference
 * and starts no other work.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

/** GPSのONを促す */
public class GpsRecommendDebug extends DebugItem {
    public GpsRecommendDebug( final Context context ){
        super( context );
    }

    @Override
    public String getTitle() {
        return "GPS ONの勧め";
    }

    @Override
    public String getKey() {
        return "GpsRecommend";
    }

    @Override
    public void showDialog() {
      	Toast.makeText( getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT ).show();
    }
}
