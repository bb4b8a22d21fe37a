package jp.co.welrirel.android.emopa.systemservice;

import android.os.Parcel;
import android.os.Parcelable;

import app.keywords.KeywordCounts;
import app.keywords.UserKeywordRecord;

import com.qualcomm.listen.ListenTypes$SVASoundModelInfo;

/**
 * SVASoundModelInfoをParcelableとして受け渡すためのラッパ.
 */
public class SVASoundModelInfoWrapper extends ListenTypes$SVASoundModelInfo implements Parcelable {

    /**
     * Fields are read in exactly the order writeToParcel writes them: three ints, the counts
     * wrapper, then the keyword array.
     */
    private SVASoundModelInfoWrapper(Parcel in){

        a = in.readInt();
        b = in.readInt();
        c = in.readInt();
        // The wrapper's class loader is needed so the nested CREATOR can be found. The object read
        // back is a KeywordUserCountsWrapper, so the cast to KeywordCounts holds.
        d = (KeywordCounts) in.readParcelable(KeywordUserCountsWrapper.class.getClassLoader());
        e = castKeywordInfos(in.readParcelableArray(KeywordInfoWrapper.class.getClassLoader()));
    }

    /**
     * Each element is cast back to the record type, and an element of any other class throws
     * ClassCastException. The result has the same length as the input.
     */
    private UserKeywordRecord[] castKeywordInfos(Parcelable[] parcels){
        UserKeywordRecord[] result = new UserKeywordRecord[parcels.length];
        for(int i = 0 ; i < parcels.length ; i++){
            result[i] = (UserKeywordRecord)parcels[i];
        }
        return result;
    }

    /**
     * Copies every record into a Parcelable wrapper so writeParcelableArray can write it. An empty
     * input gives an empty array.
     */
    private KeywordInfoWrapper[] wrapKeywordInfos(UserKeywordRecord[] phrases){
        KeywordInfoWrapper[] result = new KeywordInfoWrapper[phrases.length];
        for(int i = 0 ; i < phrases.length ; i++){
            result[i] = new KeywordInfoWrapper(phrases[i]);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeInt(b);
        dest.writeInt(c);
        // A fresh wrapper is built from d on every write. Its class name goes into the parcel,
        // which lets readParcelable rebuild it.
        dest.writeParcelable(new KeywordUserCountsWrapper(d), flags);
        dest.writeParcelableArray(wrapKeywordInfos(e), flags);
    }

    public static final Creator<SVASoundModelInfoWrapper> CREATOR = new Creator<SVASoundModelInfoWrapper>() {
        @Override
        public SVASoundModelInfoWrapper createFromParcel(Parcel in) {
            return new SVASoundModelInfoWrapper(in);
        }

        @Override
        public SVASoundModelInfoWrapper[] newArray(int size) {
            return new SVASoundModelInfoWrapper[size];
        }
    };

    public static class KeywordUserCountsWrapper extends KeywordCounts implements Parcelable {
        public KeywordUserCountsWrapper(KeywordCounts from){
            numKeywords = from.numKeywords;
            numUsers = from.numUsers;
            numUserKWPairs = from.numUserKWPairs;
        }

        KeywordUserCountsWrapper(Parcel in){
            // Counts travel as int and are narrowed back to short here. A count over 32767 wraps,
            // e.g. 40000 reads back as -25536.
            numKeywords = (short)in.readInt();
            numUsers = (short)in.readInt();
            numUserKWPairs = (short)in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(numKeywords);
            dest.writeInt(numUsers);
            dest.writeInt(numUserKWPairs);
        }

        public static final Creator<KeywordUserCountsWrapper> CREATOR = new Creator<KeywordUserCountsWrapper>() {
            @Override
            public KeywordUserCountsWrapper createFromParcel(Parcel in) {
                return new KeywordUserCountsWrapper(in);
            }

            @Override
            public KeywordUserCountsWrapper[] newArray(int size) {
                return new KeywordUserCountsWrapper[size];
            }
        };
    }


    public static class KeywordInfoWrapper extends UserKeywordRecord implements Parcelable {
        public KeywordInfoWrapper(UserKeywordRecord from){
            keywordPhrase = from.keywordPhrase;
            activeUsers =  from.activeUsers;
        }

        KeywordInfoWrapper(Parcel in){
            // The phrase is read before the user list, matching writeToParcel. A null user array
            // written by writeStringArray comes back as null.
            keywordPhrase = in.readString();
            activeUsers = in.createStringArray();
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(keywordPhrase);
            dest.writeStringArray(activeUsers);
        }

        public static final Creator<KeywordInfoWrapper> CREATOR = new Creator<KeywordInfoWrapper>() {
            @Override
            public KeywordInfoWrapper createFromParcel(Parcel in) {
                return new KeywordInfoWrapper(in);
            }

            @Override
            public KeywordInfoWrapper[] newArray(int size) {
                return new KeywordInfoWrapper[size];
            }
        };
    }
}
