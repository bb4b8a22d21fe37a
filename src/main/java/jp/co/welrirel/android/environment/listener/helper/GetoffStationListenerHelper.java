package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.TimestampListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 降車駅ヘルパ
 *
 * <div lang="ja">
 * 降車駅のヘルパーです
 * </div>
 * <div lang="en">
 * This class is a helper for leaving station.
 * </div>
 */
public class GetoffStationListenerHelper extends ListenerChangeHelper {

 public GetoffStationListenerHelper() {
	}
	
	
	/**
	 * 登録された種類を返す
	 * @return String 登録された種類
	 */
	@Override
	public String getName() {
		return "GetOffStation";
	}

	@Override
    public void notifyListener(final EnvListener listener, final Bundle data) {
	    
	    /**
	     * 推定降車駅IDと推定時刻を通知する
	     * @param listener
	     * @param data
	     */
	    String stationName = data.getString("estimatedStationID");
	    // data must be non-null. A missing time arrives as 0 and a missing station ID as null. The
	    // ID is passed where the listener takes a station value.
	    long getoffTime = data.getLong("estimatedTime");
		((TimestampListener) listener).onTimestamped(stationName, getoffTime);

	}
}
