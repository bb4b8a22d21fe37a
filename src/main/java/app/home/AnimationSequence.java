/*
 * Holds a list of strings paired with animation types, plus an on/off mode, in a form that can
 * pass through an Android Parcel. The types are stored only as enum ordinals: the constructor
 * converts them on the way in and getTypes converts them back. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package app.home;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;

/**
 * 文字列とアニメーション種別の設定
 */
public class AnimationSequence implements Parcelable {

    /**
     * Only the value 1 counts as enabled in isEnabled. Any other value, including the default 0,
     * reads as disabled.
     */
    int mode = 0;

    ArrayList names;
    int[] typeOrdinals;

    public AnimationSequence(int mode, ArrayList names, ArrayList types) {
        this.mode = mode;
        this.names = names;

        // Every element of types must be a StringAnimationType, or the cast below throws
        // ClassCastException. The ordinal array keeps the list's length and order.
        typeOrdinals = new int[types.size()];
        int i = 0;
        for (Object type : types) {
            typeOrdinals[i++] = ((StringAnimationBuilder.StringAnimationType)type).ordinal();
        }
    }

    public AnimationSequence(Parcel in) {
        mode = in.readInt();
        names = in.createStringArrayList();
        typeOrdinals = in.createIntArray();
    }

    public ArrayList getNames() { return names; }

    public boolean isEnabled() { return mode == 1; }

    public ArrayList getTypes() {
        ArrayList types = new ArrayList();
        StringAnimationBuilder.StringAnimationType[] values =
                StringAnimationBuilder.StringAnimationType.values();
        for (int ordinal : typeOrdinals) {
            // Ordinals map back through the current enum order, so reordering the enum constants
            // changes which type a stored ordinal decodes to. An ordinal past the last constant
            // throws ArrayIndexOutOfBoundsException.
            types.add(values[ordinal]);
        }
        return types;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        // writeStringList expects names to hold only strings, matching createStringArrayList on
        // the reading side.
        dest.writeStringList(names);
        dest.writeIntArray(typeOrdinals);
    }

    public static final Creator<AnimationSequence> CREATOR =
            new Creator<AnimationSequence>() {
                @Override
                public AnimationSequence createFromParcel(Parcel in) {
                    return new AnimationSequence(in);
                }

                @Override
                public AnimationSequence[] newArray(int size) {
                    return new AnimationSequence[size];
                }
            };
}
