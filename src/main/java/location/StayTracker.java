package location;

import android.content.Context;

/**
 * Times screen-off periods like NightUsageTimer, with no extra weight for the night hours.
 */
public class StayTracker extends NightUsageTimer {
	public StayTracker(Context context, int thresholdSeconds, float weight) {
		super(context, thresholdSeconds, weight, 0f);
	}
}
