/*
 * Carries a sensor parameter (type, on/off flag, value) as three ints across a Parcel and turns it
 * into a VellaNixParameterHolder on request. writeToParcel and readFromParcel must use the same
 * order: type, onoff, value. CREATOR sends unparcelling through the private constructor into
 * readFromParcel.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.vellanix.VellaNixParameterHolder;

/**
 * センサパラメータ.
 * 種別、オンオフ、値を保持するParcelableクラス.
 *
 */
public class VellaNixParam implements Parcelable {

    /**
     * 種別.
     */
    public int type;

    /**
     * オンオフ.
     */
    public int onoff;

    /**
     * 値.
     */
    public int value;

    /**
     * コンストラクタ.
     * メンバ変数にセッティングした後に使用します.
     */
    public VellaNixParam() {
    }

    private VellaNixParam(Parcel in) {
        readFromParcel(in);
    }

    /**
     * VellaNixParameterHolderに変換します.
     */
    public VellaNixParameterHolder toParameterHolder(Context context) {
        // A new holder is made on every call; ints go by value, so later changes to these fields
        // never reach a holder already returned.
        VellaNixParameterHolder holder = new VellaNixParameterHolder(context);
        holder.setType(type);
        holder.setOnoff(onoff);
        holder.setValue(value);
        return holder;
    }

    /**
     * 読み込み.
     * Parcelからメンバ変数へデータを読み込みます。
     * @param in Parcel
     */
    public void readFromParcel(Parcel in) {
        // Swapping any two reads here would silently put one field's int into another, because the
        // parcel carries no field names.
        type = in.readInt();
        onoff = in.readInt();
        value = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors, which fits a parcel holding only three plain ints.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(onoff);
        dest.writeInt(value);
    }

    /**
     * Parcelableオブジェクトを作成する為のヘルパオブジェクト.
     */
    public static final Creator<VellaNixParam> CREATOR = new Creator<VellaNixParam>() {
        @Override
        public VellaNixParam createFromParcel(Parcel in) {
            return new VellaNixParam(in);
        }

        @Override
        public VellaNixParam[] newArray(int size) {
            return new VellaNixParam[size];
        }
    };
}
