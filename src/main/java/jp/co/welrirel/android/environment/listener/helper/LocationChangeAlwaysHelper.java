package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.EnvListener;
import app.environment.listener.LocationListener2;

import helper.ListenerChangeHelper;

import android.location.Location;
import android.os.Bundle;

/**
 * 常時移動検出から位置の変更を通知する
 * <div lang="ja">
 * 常時移動検出から位置の変更を通知します。
 * </div>
 * <div lang="en">
 * This class notifies location change from always moving detection.
 * </div>
 * 
 */
public class LocationChangeAlwaysHelper extends ListenerChangeHelper {

    /**
     * 変更を通知するヘルパーの種類を返す
     *
     * @return String 登録された種類
     *
     */
    @Override
	public String getName() {
        // This reads the same "Location" and "TimeStamp" keys as the "Location" helper but
        // notifies a LocationListener2. A missing location arrives as null and a missing timestamp
        // as 0.
        return "LocationAlways";
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void notifyListener(final EnvListener listener, final Bundle data) {
        ((LocationListener2) listener).onLocation(
                (Location) data.getParcelable("Location"),
                data.getLong("TimeStamp"));
    }

}
