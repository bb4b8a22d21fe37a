/*
 * Decides whether enough light is present by taking one LightSensor reading and comparing it
 * against a fixed threshold.
 */
package app.speech2;

import android.content.Context;
import android.os.Handler;

import app.util.DebugLog;

class ValvaVioLightChecker {
	private LightSensor lightSensor;
	final String tag = "ValvaVioLightChecker";
		
	ValvaVioLightChecker(Context c, Handler h) {
		this.lightSensor = new LightSensor(c, h);}
	
	private float getThreshold(){
		float lightThreshold;
		lightThreshold=15;
		return lightThreshold;
	}
	
	boolean isLightDetected() {
		final float lightValue = this.lightSensor.getLightValue(3000L);
		final float threshold = getThreshold();
		// The test is inclusive: with threshold 15, a reading of 15 or 20 counts as light, but
		// 14.9 does not.
		if (lightValue >= threshold) {
			DebugLog.debugLog(tag, "isDetectLightSituation:true " + lightValue + " >= " + threshold) ;
			return true;
		}
		else DebugLog.debugLog(tag, "isDetectLightSituation:false " + lightValue + " < " + threshold) ;
		return false;
	}	
	
}
