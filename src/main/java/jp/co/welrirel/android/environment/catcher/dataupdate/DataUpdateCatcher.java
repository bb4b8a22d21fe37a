/*
 * Turns update notifications from five content catchers into one "DataUpdated" event carrying a
 * numeric UpdateType. On start, it passes the five names to the sensor with itself as listener.
 * onNamedBundle maps each name to a code from 1 to 5, ignores any other name, then dispatches and
 * logs.
 */
package jp.co.welrirel.android.environment.catcher.dataupdate;

import app.environment.listener.NamedBundleListener;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;

import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class DataUpdateCatcher extends AbstractCatcher implements NamedBundleListener {

	public static final String TAG = "DataUpdateCatcher";

	public static String getDataUpdatedName() {
    	return "DataUpdated";
	}

	@Override
    public int onCatcherStart() {

		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one.
		Handler handler = new Handler();

		List<String> list = Arrays.asList(
				"Weather"
				,"TvRecommend"
				,"Cinema"
				,"News"
        		,"GoogleTrend"
        );
        getSensor().unregisterCatchers(list, this, handler);

        return 0;
    }

    @Override
    public int onCatcherStop() {
        getSensor().stopAllCatchers(this);

        return 0;
    }

	@Override
	public int getCatcherType() {
		return 0;
	}


    @Override
    public void onNamedBundle(String name, Bundle bundle) {
    	// For example, "Cinema" gives UpdateType 3. An unlisted name such as "Traffic" returns
    	// before any dispatch or log.
    	Bundle data = new Bundle();
    	if("Weather".equals(name)){
    		data.putInt("UpdateType", 1);
    	} else if ("TvRecommend".equals(name)){
    		data.putInt("UpdateType", 2);
    	} else if ("Cinema".equals(name)){
    		data.putInt("UpdateType", 3);
    	} else if ("News".equals(name)){
    		data.putInt("UpdateType", 4);
    	} else if ("GoogleTrend".equals(name)) {
    		data.putInt("UpdateType", 5);
    	} else {
    		return;
    	}
    	dispatchEvent(getDataUpdatedName(), data);
    	Logger2.debug(TAG, "DataUpdated: " + name);
    }
}
