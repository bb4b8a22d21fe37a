package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.TimedLocationListener;

import helper.ListenerChangeHelper;

import android.location.Location;
import android.os.Bundle;

/**
 * 位置の変更を通知する
 * <div lang="ja"> 
 * 位置の変更を通知します。
 * </div>
 * <div lang="en">
 * This class notifies a change of location.
 * </div>
 * 
 */
public class LocationChangeHelper extends ListenerChangeHelper {

	/**
	 * 変更を通知するヘルパーの種類を返す
	 * 
	 * @return String 登録された種類 
	 * 
	 */
    @Override
	public String getName() {
        // A missing "Location" arrives as null and a missing "TimeStamp" as 0. The bundle must be
        // non-null, and the listener must be a TimedLocationListener.
        return "Location";
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
        ((TimedLocationListener) listener).onTimedLocation(
                (Location) data.getParcelable("Location"),
                data.getLong("TimeStamp"));
    }

}
