/*
 * Builds a JSON array of measurement records, each an object with a timestamp d in the pattern
 * yyyyMMddkkmmss, dev, a manual flag man, a data point code t and a value v. Each instance is
 * fixed at construction to one source type: manual instances accept only single weight entries,
 * device instances only whole measurements, and the wrong kind of call returns false without
 * adding anything. For a device measurement a static table maps each data point code to a
 * ValueExtractor that reads one field, and one record is added per table entry. toJsonString
 * serialises everything added so far.
 */
package app.cysatix;

import android.text.format.DateFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.synonor.comm.ble.TNTMeasurementInformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementRecords {

    public enum SourceType {Manual, DEVICE}

    private final SourceType source;
    private final JSONArray records;
    private final String deviceModel;

    /**
     * Holds 21 code-to-extractor entries; as a HashMap it fixes no iteration order, so the order
     * of records within one measurement is not fixed either.
     */
    private static final Map extractors = new HashMap();

    static {
        extractors.put("6021", (ValueExtractor) final_tnt_info -> extractWeight(final_tnt_info)); //weight
        extractors.put("6022", (ValueExtractor) final_tnt_info -> extractBodyFat(final_tnt_info)); //bodyfat_percentage
        extractors.put("6023", (ValueExtractor) TNTMeasurementInformation::getMuscleMass); //muscle_mass
        extractors.put("6024", (ValueExtractor) TNTMeasurementInformation::getMuscleMassScore); //muscle_mass_score
        extractors.put("6025", (ValueExtractor) TNTMeasurementInformation::getVisceralFat); //visceral_fat_level
        extractors.put("6027", (ValueExtractor) TNTMeasurementInformation::getBasalMetabolicRate); //basic_metabolism
        extractors.put("6028", (ValueExtractor) TNTMeasurementInformation::getMetabolicAge); //metabolic_age
        extractors.put("6029", (ValueExtractor) TNTMeasurementInformation::getBoneMass); //bone_mass
        extractors.put("602B", (ValueExtractor) TNTMeasurementInformation::getBodyWater); //body_water
        extractors.put("605B", (ValueExtractor) TNTMeasurementInformation::getMuscleQuality);// muscle quality
        extractors.put("604B", (ValueExtractor) TNTMeasurementInformation::getImpedanceFoot50kHzR);
        extractors.put("604C", (ValueExtractor) TNTMeasurementInformation::getImpedanceFoot50kHzX);
        extractors.put("6051", (ValueExtractor) TNTMeasurementInformation::getImpedanceFoot6_25kHzR);
        extractors.put("6052", (ValueExtractor) TNTMeasurementInformation::getImpedanceFoot6_25kHzX);

        extractors.put("6056", (ValueExtractor) final_tnt_info -> extractBodyMassIndex(final_tnt_info)); //BMI
        // Reuses getBasalMetabolicRate, so each device measurement carries the same value under
        // both 6027 and 602F.
        extractors.put("602F", (ValueExtractor) TNTMeasurementInformation::getBasalMetabolicRate);//BMR
        extractors.put("605A", (ValueExtractor) TNTMeasurementInformation::getBoneMassJudgement);//Bone mass judgement
        extractors.put("6070", (ValueExtractor) final_tnt_info -> extractBodyFatJudgement(final_tnt_info))    ;//fat mass judgement
        extractors.put("6076", (ValueExtractor) final_tnt_info -> extractBodyMassIndexJudgement(final_tnt_info))    ;//Bmi judgement
        extractors.put("6077", (ValueExtractor) TNTMeasurementInformation::getMuscleMassJudgement);//Muscle mass judgement
        extractors.put("607D", (ValueExtractor) TNTMeasurementInformation::getVisceralFatJudgement);//Visceral fat judgement
    }

    // Extracts the value of one data point from a measurement
    private interface ValueExtractor {
        Object extract(TNTMeasurementInformation tntmip);
    }

    // This method extracts weight from a measurement
    private static Object extractWeight(TNTMeasurementInformation tnt_info) {
        return tnt_info.getWeight();
    }

    // This method extracts body fat percentage from a measurement
    private static Object extractBodyFat(TNTMeasurementInformation tnt_info) {
        return tnt_info.getBodyFat();
    }

    //This method extracts BMI from a measurement
    private static Object extractBodyMassIndex(TNTMeasurementInformation final_tnt_info) {
        return final_tnt_info.getBodyMassIndex();
    }

    //BMI benchmark
    private static Object extractBodyMassIndexJudgement(TNTMeasurementInformation final_tnt_info) {
        return final_tnt_info.getBodyMassIndexJudgement();
    }

    //Fat percentage benchmark
    private static Object extractBodyFatJudgement(TNTMeasurementInformation final_tnt_info) {
        return final_tnt_info.getBodyFatJudgement();
    }

    /**
     * Manual source with no device model; the model is only written by addDeviceMeasurements.
     */
    public MeasurementRecords() {
        this(SourceType.Manual, null);
    }

    public MeasurementRecords(SourceType source, String deviceModel) {
        this.source = source;
        this.records = new JSONArray();
        this.deviceModel = deviceModel;
    }

    /**
     * Serialises the records added so far and may be called again after more are added.
     */
    public String toJsonString() {
        return this.records.toString();
    }

    /**
     * The weight string is stored as given without parsing, always under code 6021; returns false
     * on a device instance or if JSONObject rejects a value.
     */
    public boolean addManualWeight(Date time, String weight) {
        if (!SourceType.Manual.equals(this.source))
            return false;

        JSONObject object = new JSONObject();
        try {
            // DateFormat.format renders the time in the device's default time zone, and the string
            // carries no zone marker.
            object.put("d", DateFormat.format("yyyyMMddkkmmss", time));
            object.put("dev", 1);
            object.put("man", 1); //manually registered data 1 -> true, 0 -> false;
            object.put("t", "6021"); //weight code
            object.put("v", weight); //value
            this.records.put(object);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Adds one record per extractors entry, all sharing the measurement's date and the model given
     * at construction. A JSONException, such as put rejecting a NaN or infinite number, returns
     * false but leaves the records already added for this measurement in the array.
     */
    public boolean addDeviceMeasurements(TNTMeasurementInformation final_tnt_info) {
        if (!SourceType.DEVICE.equals(this.source))
            return false;

        try {
            for (Object entrySetObj : extractors.entrySet()) {
                Map.Entry entrySet = (Map.Entry)entrySetObj;
                JSONObject object = new JSONObject();
                object.put("d", DateFormat.format("yyyyMMddkkmmss", final_tnt_info.getDate()));
                object.put("dev", 1);
                object.put("man", 0); //manually registered data 1 -> true, 0 -> false;
                // A null deviceModel makes put remove the m key, so those records have no model
                // field.
                object.put("m", this.deviceModel);
                object.put("t", entrySet.getKey()); //datapoints codes
                // The extractor's result is stored as it is; a null result likewise leaves the
                // record without a v key.
                object.put("v", ((ValueExtractor)entrySet.getValue()).extract(final_tnt_info)); //value
                this.records.put(object);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
