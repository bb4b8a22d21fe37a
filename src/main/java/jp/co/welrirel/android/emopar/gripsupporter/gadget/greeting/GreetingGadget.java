/*
 * Greeting gadget. onResume shows the stored greeting comment as an image-style view and passes it
 * to setViews with the calendar title. getFullScreenWallpaper picks a wallpaper asset from a
 * separately stored greeting-type number. The two methods read different preference keys, so each
 * reflects whatever its key holds at the time it runs. isClickable marks the gadget as tappable.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.greeting;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

import greeting.GreetingModule.GreetingType;

/**
 * あいさつガジェットのクラス.
 *
 */

public class GreetingGadget  extends SupporterGadget {
	public GreetingGadget(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "Greeting";
	}

	@Override
	public void onResume() {
		AppPreferences prefs = AppPreferences.getInstance();
		// The same comment text feeds both the image view and the text given to setViews.
		String comment = prefs.getString("GreetingCommentKey");
		
		String title = getContext().getString(R.string.calendar);

		RemoteViews views = RemoteViewsProvider.createImage(getContext(),
				null,
				comment,false);
		
		setViews(views, title, comment);
	}
	
	
	@Override
	protected String getText() {
		// Delegates unchanged to the base implementation.
		return super.getText();
	}
	
	@Override
	protected String getFullScreenWallpaper() {
		AppPreferences preferences = AppPreferences.getInstance();
		int greetingDataKey = preferences.getInt("GreetingDataKey");
		// Compares the stored int against each GreetingType value in turn. An int that matches
		// none of the five yields null.
		if(greetingDataKey == GreetingType.Morning.getValue() ){
			return "fullscreen/fullscreen_wallpaper_morning.webp";
		}else if(greetingDataKey == GreetingType.BeforeGoOut.getValue()){
			return "fullscreen/fullscreen_wallpaper_departure.webp";
		}else if(greetingDataKey == GreetingType.DayTime.getValue()){
			return "fullscreen/fullscreen_wallpaper_normal.webp";
		}else if(greetingDataKey == GreetingType.ReturnHome.getValue()){
			return "fullscreen/fullscreen_wallpaper_returnhome.webp";
		}else if(greetingDataKey == GreetingType.BeforeSleep.getValue()){
			return "fullscreen/fullscreen_wallpaper_sleep.webp";
		}
		return null;
	}

	@Override
	protected boolean isClickable() {
		return true;
	}
}
