/*
 * Carries one sensor reading across Binder: an int type, an int value, an int accuracy array, a
 * float xyz array and a long timestamp, always in that order. It can be rebuilt through CREATOR or
 * refilled in place with readFromParcel. toReading sets the five fields on a reading object built
 * with a Context.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.vellanix.VellaNixReading;

/**
 * センサセッティングス.
 * センサ測定値を保持するParcelableクラス.
 *
 */
public class SensorSettings implements Parcelable {

    /**
     * センサ種別.
     */
    public int type;

    /**
     * センサ値.
     */
    public int value;

    /**
     * 精度.
     */
    public int[] accuracy = new int[3];

    /**
     * xyzの値.
     */
    public float[] xyz = new float[3];

    /**
     * タイムスタンプ.
     */
    public long timestamp;

    /**
     * コンストラクタ.
     * メンバ変数にセッティングした後に使用します.
     */
    public SensorSettings() {
    }

    private SensorSettings(Parcel in) {
        type = in.readInt();
        value = in.readInt();
        // createIntArray replaces the default three-element array with one sized as it was
        // written, so an accuracy array of another length keeps that length.
        accuracy = in.createIntArray();
        xyz = in.createFloatArray();
        timestamp = in.readLong();
    }

    /**
     * VellaNixReadingに変換します.
     *
     * @return 変換したSensorHubReadingを渡します.
     */
    public VellaNixReading toReading(Context context) {
        VellaNixReading reading = new VellaNixReading(context);
        reading.setType(type);
        reading.setValue(value);
        reading.setAccuracy(accuracy);
        reading.setXyz(xyz);
        reading.setTimestamp(timestamp);
        return reading;
    }

    /**
     * 読み込み.
     * Parcelからメンバ変数へデータを読み込みます。
     * @param in Parcel
     */
    public void readFromParcel(Parcel in) {

        // read from parcel
        type = in.readInt();
        // This follows the same order as writeToParcel and the private constructor. Refilling
        // keeps this instance but gives it new array objects.
        value = in.readInt();
        accuracy = in.createIntArray();
        xyz = in.createFloatArray();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write to parcel
        dest.writeInt(type);
        dest.writeInt(value);
        dest.writeIntArray(accuracy);
        dest.writeFloatArray(xyz);
        dest.writeLong(timestamp);
    }

    /**
     * Parcelableオブジェクトを作成する為のヘルパオブジェクト.
     */
    public static final Creator<SensorSettings> CREATOR = new Creator<SensorSettings>() {
        @Override
        public SensorSettings createFromParcel(Parcel in) {
            return new SensorSettings(in);
        }

        @Override
        public SensorSettings[] newArray(int size) {
            return new SensorSettings[size];
        }
    };
}
