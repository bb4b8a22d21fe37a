/*
 * Saves the current battery level from BatteryMonitor in preferences under BatteryPowerKey each
 * time an offset is set, then lets the superclass apply the offset; the resume and reset overrides
 * only delegate.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;

import app.db.BatteryMonitor;

import settings.AppPreferences;

/**
 * バッテリー充電プランナーです。
 * setOffset時にバッテリー残量を設定に保存します。
 */
public class BatteryChargePlanner extends AbstractSpeechAgent {

    /**
     * バッテリー残量を保存してからオフセットを設定する。
     */
    @Override
    public void setOffset(int bitMaskNumber) {
    	// The level is written before super.setOffset runs, so it is already in preferences when
    	// the offset takes effect.
    	AppPreferences prefs = AppPreferences.getInstance();
    	prefs.putInt("BatteryPowerKey",
    			BatteryMonitor.getBatteryPower(getAppContext()));
    	
    	super.setOffset(bitMaskNumber);
    }
    
	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		return "BatteryCharge";
	}

	/**
	 * 本プランナーが起動したときの処理です。
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 本プランナーが停止したときの処理です。
	 */
	@Override
	public void onReset() {
		super.onReset();
	}
}
