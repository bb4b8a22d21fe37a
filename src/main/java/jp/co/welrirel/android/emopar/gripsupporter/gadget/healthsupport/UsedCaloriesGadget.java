/*
 * Shows today's pedometer figures. onResume loads today's PedometerData and picks a headline
 * metric from a category string in AppPreferences. It builds default views with that metric plus a
 * step-count line. getIntent opens an external pedometer activity with a walk-info tab extra; the
 * icon and wallpaper are fixed.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.healthsupport;

import app.db.PedometerDao;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.PedometerData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class UsedCaloriesGadget extends SupporterGadget {

	public UsedCaloriesGadget(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "UsedCalories";
	}

	@Override
	public void onResume() {
		
		AppPreferences sharedPreferences = AppPreferences.getInstance();

		String category = sharedPreferences.getString("used_calories_activity_category");
		PedometerData data = PedometerDao.getTodayData(getContext());
		String diffTitle = "";
		
		String diff = "";
	    String value = "";

	    // Without today's data, updateViews receives null and nothing else is computed.
	    if (data == null) {
	    	updateViews(null);
	    	return ;
	    } 
	    
	    Resources resources = getContext().getResources();
	    
		// The step label, a space and the formatted step count make up the second line, whatever
		// category is chosen.
		diff = resources.getString(R.string.label_step);
		diff += " ";
	    String stepValue = resources.getString(R.string.step_unit, data.getStep());

		if("category_time".equals(category)) {
			// Time is kept in milliseconds. For example, 5,460,000 ms gives 91 minutes, which
			// splits into 1 hour and 31 minutes and uses the hour-minute format. Under an hour,
			// only the minute format is used.
			long min = data.getTimeMsec() / 60000;
			long hour = min / 60;
			min = min % 60;
			
			diffTitle = resources.getString(R.string.label_time);
			if (hour == 0) {
				value = resources.getString(R.string.time_minute_unit, min);
			} else {
				value = resources.getString(R.string.time_hour_minute_unit, hour, min);
			}
		} else if("category_distance".equals(category)) {
			diffTitle = resources.getString(R.string.label_distance);
			value = resources.getString(R.string.distance_km_unit, data.getDistance());
		} else if("category_fat".equals(category)) {
			diffTitle = resources.getString(R.string.label_fat);
			// Fat and calories come from separate PedometerDao calls, not from the loaded data
			// object.
			value = resources.getString(R.string.fat_g_unit, PedometerDao.getBodyFat(getContext()));
		} else if("category_rate".equals(category)) {
			diffTitle = resources.getString(R.string.label_achievement_rate);
			value = resources.getString(R.string.rate_unit, data.getAchievementRate());
		} else {
			diffTitle = resources.getString(R.string.label_calorie);
			value = resources.getString(R.string.calorie_kcal_unit, PedometerDao.getCalorie(getContext()));
		}
		
		RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext(),
				null,
				diffTitle,
				null, 
				value,
				diff,
				stepValue);

	    updateViews(views);

	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_weight.webp";
	}

	
	@Override
	protected int getIconResId() {
		return R.drawable.gadget_icon_health;
	}
	

	@Override
	public Intent getIntent() {
		// Explicit component in another package, with VIEW_TAB=WALKINFO as an extra. The new-task
		// and reset flags are the same as those used by the weight gadget.
		Intent intent = new Intent();
		intent.setClassName("jp.co.welrirel.android.karadamate","jp.co.welrirel.android.karadamate.PedometerMainActivity");
		intent.putExtra("VIEW_TAB", "WALKINFO")
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		return intent;
	}

}
