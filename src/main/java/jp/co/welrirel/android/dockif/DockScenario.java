/*
 * Holds an ordered list of DockActions that is played repeatedly, with a cursor for walking it
 * step by step. hasNext moves the cursor and reports whether a step remains, and currentAction
 * returns the action at the cursor, so hasNext must return true before each currentAction call.
 * Only repeatTimes and the actions are parcelled, so an unparcelled scenario starts with its
 * cursor before the first step.
 */
package jp.co.welrirel.android.dockif;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DockScenario implements Parcelable {

    private ArrayList actions = new ArrayList();
    /**
     * Index of the current step across all repeats; -1 means hasNext has not yet been called.
     */
    private int currentIndex = -1;
    private int repeatTimes = 1;

    public DockScenario() {
    }

    /**
     * Reads repeatTimes before the list, the order writeToParcel uses; currentIndex keeps its
     * initial value of -1.
     */
    private DockScenario(Parcel p) {
        repeatTimes = p.readInt();
        actions = p.createTypedArrayList(DockAction.CREATOR);
    }

    public DockAction currentAction() {
        // Wraps the step index over the list: with 2 actions and 3 repeats, steps 0 to 5 give
        // actions 0, 1, 0, 1, 0, 1.
        return (DockAction) actions.get(currentIndex % actions.size());
    }

    public void addRotation(int angle, int speed) {
        DockAction a = new DockAction(angle, speed);
        actions.add(a);
    }

    public void addDetection(boolean control, boolean stopRotateWhenFind) {
        DockAction a = new DockAction(control, stopRotateWhenFind);
        actions.add(a);
    }

    public void addWait(long time) {
        DockAction a = new DockAction(time);
        actions.add(a);
    }

    public boolean hasNext() {
        // Moves the cursor before the check, so each call uses up one step; with 6 total steps the
        // calls return true for indexes 0 to 5, and false from then on. An empty list has 0 steps,
        // so hasNext is false at once.
        if (getTotalSteps() > ++currentIndex) {
            return true;
        }

        return false;
    }

    public void setRepeatTimes(int times) {
        // Values below 1, such as 0 or -3, become 1, so the list always plays at least once.
        if (times < 1) {
            repeatTimes = 1;
        } else {
            repeatTimes = times;
        }
    }

    public int getTotalSteps() {
        return actions.size() * repeatTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // toString walks the list with hasNext, which moves the cursor, so the caller's position
        // is saved here and restored at the end.
        int savedIndex = currentIndex;
        currentIndex = -1; // => Reset for hasNext()

        StringBuilder sb = new StringBuilder();
        sb.append("Scenario start:\n");
        while (hasNext()) {
            sb.append("  ");
            sb.append(currentAction().toString());
        }
        sb.append("Scenario end.\n");

        currentIndex = savedIndex; // => Restore the caller's cursor
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(repeatTimes);
        p.writeTypedList(actions);
    }

    public static final Parcelable.Creator<DockScenario> CREATOR = new Parcelable.Creator<DockScenario>() {
        public DockScenario createFromParcel(Parcel p) {
            return new DockScenario(p);
        }

        public DockScenario[] newArray(int size) {
            return new DockScenario[size];
        }
    };
}
