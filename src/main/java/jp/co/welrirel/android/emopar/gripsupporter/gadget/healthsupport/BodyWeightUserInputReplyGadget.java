/*
 * Reports the outcome of a body-weight registration. onResume reads a mode number from
 * AppPreferences. Modes 1 and 5 build a default view with the entered weight and its change from
 * the latest record; the other listed modes build an image view with a status message. getIntent
 * reads the same mode again to pick what a tap opens. Weights move as integer thousandths:
 * decodeWeight scales a decimal string up, DietTracker compares in that unit, and encodeWeight
 * scales back with a sign prefix.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.healthsupport;

import app.citycode.DietTracker;

import app.device.HealthSupportSettings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.math.BigDecimal;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class BodyWeightUserInputReplyGadget extends SupporterGadget {

	public BodyWeightUserInputReplyGadget(Context context) {
		super(context);
	}

	
	/**
	 * Parses a decimal weight string into thousandths and truncates the rest: "65.4321" becomes
	 * 65432.1, returned as 65432. A non-numeric string is logged and yields 0.
	 */
	private int decodeWeight(String weight_str) {
	    BigDecimal weight = new BigDecimal( 0 );
	    BigDecimal multipler = new BigDecimal(1000);
	    
	    try {
	        weight = new BigDecimal(weight_str);
	        weight = weight.multiply( multipler );
	    } catch ( NumberFormatException pe ) {
	        pe.printStackTrace();
	    }
	    return weight.intValue();// 小数点以下切り捨て
	}
	
	/**
	 * Turns a difference in thousandths into signed text with two decimals, rounding half up. For
	 * example, -1505 becomes -1.505, rounds to -1.51, and returns the minus prefix resource plus
	 * "1.51". Zero and positive values get the plus prefix.
	 */
	private String encodeWeight(int _weight) {
	    BigDecimal weight = new BigDecimal(_weight);
	    BigDecimal divider = new BigDecimal(1000);
	    
	    weight = weight.divide(divider, 2, BigDecimal.ROUND_HALF_UP);

	    String prefix;
	    if (weight.floatValue() < 0) {
	    	prefix = getContext().getString(R.string.register_weight_format_befor_minus);
	    } else {
	    	prefix = getContext().getString(R.string.register_weight_format_before_plus);
	    }

	    // The sign is carried by the prefix alone, so the number is printed as its absolute value.
	    weight = weight.abs();
	    
		return prefix + weight.toPlainString();
	
	}
	
	
	/**
	 * Wraps the signed difference text into the weight-difference message format.
	 */
	private String createWeightMessage(Context context,
			int _new_weight){
		String weight = encodeWeight(_new_weight);
	    return context.getString(R.string.weightmemo_msg_weight_difference, weight);
	}
	

	/**
	 * True only after a resume in mode 2. getIconResId reads it, so the icon follows the most
	 * recent onResume.
	 */
	private boolean hasDog = false;

	@Override
	public void onResume() {
		// Reset first so that a change away from mode 2 clears the flag set by an earlier resume.
		hasDog = false;

		AppPreferences sharedPreferences = AppPreferences.getInstance();
		int gadgetMode = sharedPreferences.getInt("KEY_WEIGHTMEMO_GADGET_MODE");
		
		RemoteViews views = null;
	    // Modes 1 and 5 differ only in the preference key the weight string comes from. Each other
	    // listed mode shows one message image. An unlisted mode leaves views null, and that null
	    // is passed to updateViews.
	    switch(gadgetMode) {
	        case 1:
	            String weightStr = sharedPreferences.getString("KEY_WEIGHTMEMO_WEIGHT");
	            int newWeight = decodeWeight(weightStr);
	            int diff = DietTracker.getWeightChangeFromLatest(getContext(), newWeight);
	            // Stays null when DietTracker returns the invalid marker, so no difference line is
	            // shown.
	            String weightDiffStr = null ; 
	            // -1000000 は無効値
	            if(diff != -1000000){
	            	weightDiffStr = createWeightMessage(getContext(), diff);
	            }
	            views = RemoteViewsProvider.createDefaultViews(getContext(),
	            		null,
	    	    		getContext().getString(R.string.msg_ok_weight_register_start),
	    	    		null,
	    	    		getContext().getString(R.string.weightmemo_msg_weight, weightStr) , 
	    	    		null,
	    	    		weightDiffStr
	            		);

	            break;

	        
	        case 5:
	        	
	            String newWeightStr = sharedPreferences.getString("KEY_USERINPUT_BODYWEIGHT");
	            int newUserWeight = decodeWeight(newWeightStr);
	            int diff2 = DietTracker.getWeightChangeFromLatest(getContext(), newUserWeight);
	            String weightDiffStr2 = null ; 
	            if(diff2 != -1000000){
	            	weightDiffStr2 = createWeightMessage(getContext(), diff2);
	            }

	            views = RemoteViewsProvider.createDefaultViews(getContext(),
	            		null,
	    	    		getContext().getString(R.string.msg_ok_weight_register_start),
	    	    		null,
	    	    		getContext().getString(R.string.weightmemo_msg_weight, newWeightStr) , 
	    	    		null,
	    	    		weightDiffStr2
	            		);
	            break;
	        case 3:
	            String comment = getContext().getString(2131886732);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment,false);
	            break;
	            
	        case 4:
	            String comment2 = getContext().getString(2131886733);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment2,false);
	            break;

	        case 2:
	        	// Mode 2 puts the device address from HealthSupportSettings into the message. It
	        	// also sets hasDog, which changes the icon, and getIntent then opens an external
	        	// pedometer activity.
	        	String mac_address = HealthSupportSettings.getMacAddress(getContext());
	            String comment3 = getContext().getString(R.string.weight_misscall_msg, mac_address);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment3,false);
	            hasDog = true;
	            break;

	        case 257:
	            String comment4 = getContext().getString(2131886731);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment4,false);
	            break;
	            
	        case 256:
	            String comment5 = getContext().getString(R.string.health_bluetooth_deice_connect_error_when_regist);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment5,false);
	            break;

	        case 258:
	            String comment6 = getContext().getString(2131886729);
	            views = RemoteViewsProvider.createImage(getContext(),
			    		null,
			    		comment6,false);
	            break;
	            
	        default:
	            break;
	    }
	    updateViews(views);

	}


	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_weight.webp";
	}

	
	/**
	 * Returns -1 instead of the health icon only while hasDog is set.
	 */
	@Override
	protected int getIconResId() {
		if (hasDog){
			return -1;
		}else{
			return R.drawable.gadget_icon_health;
		}
	}

	@Override
	public Intent getIntent() {
		Intent intent = null ;

		AppPreferences sharedPreferences = AppPreferences.getInstance();
		int gadgetMode = sharedPreferences.getInt("KEY_WEIGHTMEMO_GADGET_MODE");

		// Only modes 2 and 256 produce an intent; every other mode returns null, so a tap has no
		// target.
		switch (gadgetMode) {
		case 2:
			intent = new Intent();
			// Explicit component in another package, with VIEW_TAB=WEIGHTINFO as an extra.
			// NEW_TASK is needed to start it outside an activity, and RESET_TASK_IF_NEEDED lets an
			// existing task of that app be reset when it is brought forward.
			intent.setClassName("jp.co.welrirel.android.karadamate","jp.co.welrirel.android.karadamate.PedometerMainActivity")
			.putExtra("VIEW_TAB", "WEIGHTINFO")
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			break;
			
		case 256:
			intent = new Intent();
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			break;
		}
		return intent;
	}
	
	
	
	@Override
	public String getGadgetName() {
		return "BodyWeightUserInputReply";
	}
	
}
