/*
 * Turns home and office detection off: updates and reloads do nothing, and isEnabled is false. The
 * base constructor's reload call goes to the empty override here, so nothing is loaded from
 * storage.
 */
package location;

import app.citycode.LocationPointMap;

import android.content.Context;
import android.location.Location;

public class DisabledHomeOfficeDetector extends HomeOfficeDetector {
	public DisabledHomeOfficeDetector(Context context, LocationPointMap tracker) {
		super(context, tracker);
	}

	@Override
	public void onLocationUpdate(Location location) {

	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void reload() {

	}
}
