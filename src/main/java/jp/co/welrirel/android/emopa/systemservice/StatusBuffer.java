/*
 * Carries a status type and a sixteen-int buffer across Binder, writing the int before the array.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ステータスバッファ.
 * ステータスとバッファを保持するParcelableクラス.
 *
 */
public class StatusBuffer implements Parcelable {

    /**
     * ステータス.
     */
    public int type;

    /**
     * バッファ.
     */
    public int[] value = new int[16];

    /**
     * コンストラクタ.
     * メンバ変数にセッティングした後に使用します.
     */
    public StatusBuffer() {
    }

    private StatusBuffer(Parcel in) {
        type = in.readInt();
        // readIntArray fills the existing 16-element array in place and throws when the written
        // length differs. A sender must keep value at exactly 16 entries: an array of 8 written by
        // the sender would make this read fail.
        in.readIntArray(value);
    }

    /**
     * 読み込み.
     * Parcelからメンバ変数へデータを読み込みます。
     * @param in Parcel
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        // The same rule holds here: the written array must match the length of the value array
        // already held.
        in.readIntArray(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeIntArray(value);
    }

    /**
     * Parcelableオブジェクトを作成する為のヘルパオブジェクト.
     */
    public static final Creator<StatusBuffer> CREATOR = new Creator<StatusBuffer>() {
        @Override
        public StatusBuffer createFromParcel(Parcel in) {
            return new StatusBuffer(in);
        }

        @Override
        public StatusBuffer[] newArray(int size) {
            return new StatusBuffer[size];
        }
    };
}
