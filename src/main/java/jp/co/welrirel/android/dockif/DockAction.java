/*
 * Holds one step of a dock scenario in one of three shapes (rotate, camera detection or wait),
 * chosen by the constructor used, and carries it across processes as a Parcelable. Each
 * constructor sets the command code and only the fields of its shape, so the other fields keep
 * their defaults of zero or false. writeToParcel and the Parcel constructor must use the same
 * field order, and toString prints only the fields that belong to the command.
 */
package jp.co.welrirel.android.dockif;

import android.os.Parcel;
import android.os.Parcelable;

public class DockAction implements Parcelable {

    /**
     * Command code from DockIF; it decides which of the other fields carry meaning.
     */
    private int command;
    private int angle = 0;
    private int speed = 0;
    private boolean control = false;
    private boolean stopRotateWhenFind = false;
    private long time = 0;

    /**
     * Rotation step: only angle and speed are set.
     */
    public DockAction(int angle, int speed) {
        command = DockIF.CMD_ROTATE;
        this.angle = angle;
        this.speed = speed;
    }

    /**
     * Camera detection step: only the two flags are set.
     */
    public DockAction(boolean control, boolean stopRotateWhenFind) {
        command = DockIF.CMD_CAMERA_DETECT;
        this.control = control;
        this.stopRotateWhenFind = stopRotateWhenFind;
    }

    /**
     * Wait step: only time is set.
     */
    public DockAction(long time) {
        command = DockIF.CMD_WAIT;
        this.time = time;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; booleans travel as one byte
     * each, and any nonzero byte is read as true.
     */
    private DockAction(Parcel p) {
        command = p.readInt();
        angle = p.readInt();
        speed = p.readInt();
        control = p.readByte() != 0;
        stopRotateWhenFind = p.readByte() != 0;
        time = p.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Command: ");
        sb.append(DockIF.toCommandName(command));
        sb.append(", ");
        // A command outside these three cases prints only its name and a trailing ", ".
        switch (command) {
            case DockIF.CMD_ROTATE: {
                sb.append("Angle: ");
                sb.append(angle);
                sb.append(", ");
                sb.append("Speed: ");
                sb.append(speed);
                sb.append("\n");
            }
            break;

            case DockIF.CMD_CAMERA_DETECT: {
                sb.append("Control; ");
                sb.append(control);
                sb.append(", ");
                sb.append("StopRotateWhenFind; ");
                sb.append(stopRotateWhenFind);
                sb.append("\n");
            }
            break;

            case DockIF.CMD_WAIT: {
                sb.append("Time: ");
                sb.append(time);
                sb.append("\n");
            }
            break;
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Every field is written whatever the command, so the layout is the same for all three
        // shapes.
        p.writeInt(command);
        p.writeInt(angle);
        p.writeInt(speed);
        p.writeByte((byte) (control ? 1 : 0));
        p.writeByte((byte) (stopRotateWhenFind ? 1 : 0));
        p.writeLong(time);
    }

    public static final Parcelable.Creator<DockAction> CREATOR = new Parcelable.Creator<DockAction>() {
        public DockAction createFromParcel(Parcel p) {
            return new DockAction(p);
        }

        public DockAction[] newArray(int size) {
            return new DockAction[size];
        }
    };
}
