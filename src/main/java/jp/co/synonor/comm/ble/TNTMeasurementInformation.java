package jp.co.synonor.comm.ble;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * One measurement read from the scale, as MeasurementData.parse builds it: the body-composition
 * values beside the common ones, each under its item id. Masses, rates and impedances are the
 * strings parse stored; scores, ages and judgements are ints, 0 when missing.
 */
public class TNTMeasurementInformation extends MeasurementData {

	TNTMeasurementInformation(int unitCode) {
		super(unitCode);
	}

	public String getMuscleMass() {
		return getString(24611, null);
	}

	public int getMuscleMassScore() {
		return getInt(24612, 0);
	}

	public int getMuscleMassJudgement() {
		return getInt(24695, 0);
	}

	public String getVisceralFat() {
		return getString(24613, null);
	}

	public int getVisceralFatJudgement() {
		return getInt(24701, 0);
	}

	public String getBasalMetabolicRate() {
		return getString(24615, null);
	}

	public int getBasalMetabolicRateJudgement() {
		return getInt(24668, 0);
	}

	public int getMetabolicAge() {
		return getInt(24616, 0);
	}

	public String getBoneMass() {
		return getString(24617, null);
	}

	public int getBoneMassJudgement() {
		return getInt(24666, 0);
	}

	public String getBodyWater() {
		return getString(24619, null);
	}

	public int getMuscleQuality() {
		return getInt(24667, 0);
	}

	public int getMuscleQualityJudgement() {
		return getInt(24702, 0);
	}

	public String getTemperature() {
		return getString(28449, null);
	}

	public String getWeightZero() {
		return getString(28450, null);
	}

	public String getImpedanceFoot50kHzR() {
		return getString(24907, null);
	}

	public String getImpedanceFoot50kHzX() {
		return getString(24908, null);
	}

	public String getImpedanceFoot6_25kHzR() {
		return getString(24913, null);
	}

	public String getImpedanceFoot6_25kHzX() {
		return getString(24914, null);
	}

	/** The data of a body-composition scale (device code 0). */
	void writeData(JsonWriter w) throws IOException {
		writeBodyComposition(w);
	}

	/** The data of an activity meter (device code 1). */
	void writeAlternateData(JsonWriter w) throws IOException {
		writeActivity(w);
	}
}
