/*
 * Defines the command codes and target package names used by the other dock classes, plus a way to
 * turn a code into a readable name. It also carries face data as a Parcelable: FaceParcelableUtil
 * rebuilds an object from marshalled parcel bytes through a given Creator, and
 * FaceParcelable.CREATOR is one such Creator. FaceParcelable has only a Parcel constructor, so its
 * instances come only from parcel data.
 */
package jp.co.welrirel.android.dockif;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class DockIF {

    /*
     * 定数定義
     */
    public static final int CMD_FINISH = 0x01;    ///< 完了を表す
    public static final int CMD_STOP = 0x02;    ///< 停止コマンド
    public static final int CMD_ROTATE = 0x04;    ///< 回転コマンド
    public static final int CMD_WAIT = 0x07;    ///< 待機コマンド
    public static final int CMD_CAMERA_DETECT = 0x08;    ///< 顔検出コマンド
    public static final int CMD_FWUPDATE = 0x63;    ///< ファームウェア書き込み
    public static final int CMD_PERFORMANCE = 0x64;    ///< ドックモード性能測定

    public static final int CMD_SEARCH = 0x05;
    public static final int CMD_MOVE = 0x06;

    /*
     * パッケージ用
     */
    public static final String PKG_NAME = "jp.co.welrirel.android.shrobodockservice";
    public static final String COMMAND_RECEIVER_NAME =
            "jp.co.welrirel.android.shrobodockservice.CommandReceiver";


    /**
     * Maps a command code to its constant name for logs and DockAction.toString; each defined code
     * has its own case.
     */
    public static String toCommandName(int id) {
        String name;
        switch (id) {
            case CMD_FINISH:
                name = "CMD_FINISH";
                break;

            case CMD_STOP:
                name = "CMD_STOP";
                break;

            case CMD_FWUPDATE:
                name = "CMD_FWUPDATE";
                break;

            case CMD_ROTATE:
                name = "CMD_ROTATE";
                break;

            case CMD_WAIT:
                name = "CMD_WAIT";
                break;

            case CMD_PERFORMANCE:
                name = "CMD_PERFORMANCE";
                break;

            case CMD_CAMERA_DETECT:
                name = "CMD_CAMERA_DETECT";
                break;

            case CMD_SEARCH:
                name = "CMD_SEARCH";
                break;

            case CMD_MOVE:
                name = "CMD_MOVE";
                break;

            default:
                // An unknown code keeps its number in the text; for example, 3 gives
                // "CMD_NOT_FOUND(3)".
                name = "CMD_NOT_FOUND(" + id + ")";
                break;
        }
        return name;
    }

    public static class FaceParcelableUtil {

        /**
         * Rebuilds an object from bytes made by Parcel.marshall. The Creator is a raw type, so the
         * result is an Object that the caller must cast, for example fromBytes(buf,
         * FaceParcelable.CREATOR) cast to FaceParcelable.
         */
        public static Object fromBytes(byte[] buf, Parcelable.Creator cr)
        {
            Parcel p = Parcel.obtain();
            p.unmarshall(buf, 0, buf.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound to 0
            // before the Creator reads.
            p.setDataPosition(0);
            Object obj=null;

            obj = cr.createFromParcel(p);
            // Returns the Parcel to Android's pool once the object is built; the Parcel is not
            // used after this.
            p.recycle();

            return obj;
        }
        
    }

    /**
     * One detected face: a type code, a point, the left, top, right and bottom edges of a box, a
     * score, yaw and roll. Only left, top and roll have getters.
     */
    public static class FaceParcelable implements Parcelable {
        private int type;

        private PointF point;

        private float left;
        private float top;
        private float right;
        private float bottom;

        private float score;
        private float yaw;
        private float roll;

        /**
         * The read order must match writeToParcel: the int type, the PointF as a nested
         * Parcelable, then seven floats.
         */
        private FaceParcelable(Parcel p) {
            type = p.readInt();
            point = p.readParcelable(PointF.class.getClassLoader());
            left = p.readFloat();
            top  = p.readFloat();
            right = p.readFloat();
            bottom = p.readFloat();
            score = p.readFloat();
            yaw  = p.readFloat();
            roll = p.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(type);
            // Writes the PointF with its class name so readParcelable can rebuild it with PointF's
            // class loader.
            p.writeParcelable(point, flags);
            p.writeFloat(left);
            p.writeFloat(top);
            p.writeFloat(right);
            p.writeFloat(bottom);
            p.writeFloat(score);
            p.writeFloat(yaw);
            p.writeFloat(roll);
        }

        public static final Parcelable.Creator<FaceParcelable> CREATOR = new Parcelable.Creator<FaceParcelable>() {
            public FaceParcelable createFromParcel(Parcel p) {
                return new FaceParcelable(p);
            }

            public FaceParcelable[] newArray(int size) {
                return new FaceParcelable[size];
            }
        };

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public float getRoll() {
            return roll;
        }
    }

}
