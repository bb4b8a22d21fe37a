/*
 * Describes one reminder as an offset in a single Calendar unit (days, hours or minutes) from a
 * base time, with an optional time-of-day slot for day offsets and done, sent and shown marks.
 * toCalendar turns the base and offset into a trigger time, and getPriority derives and caches a
 * SpeechPriority from the unit, slot and offset. MemoTextHelper writes and reads its text form.
 * The parcel carries every field except the cached priority.
 */
package app.memo;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.SpeechPriority;

import java.util.Calendar;

public class Reminder implements Parcelable {
    /**
     * リマインダーの時刻のタイプ。分、時刻、日付など。
     */
    private final int kind;

    /**
     * リマインダーの時刻のオフセット
     */
    private final int offset;

    /**
     * 日単位のときの時間帯。それ以外は 0
     */
    private final int slot;

    private boolean done;
    private boolean sent;
    private boolean shown;
    /**
     * Bounds that MemoTextHelper.parseReminders passes in; the short constructors set rangeStart
     * to 0 and rangeEnd to -1.
     */
    private final long rangeStart;
    private final long rangeEnd;
    /**
     * The time toCalendar adds the offset to; it is 0 for reminders built without one.
     */
    private final long baseMillis;

    /**
     * Null until the first getPriority call, which computes and caches it.
     */
    private SpeechPriority priority = null;

    public Reminder(int kind, int offset) {
        this(kind, offset, 0);
    }

    public Reminder(int kind, int offset, int slot) {
        this(kind, offset, slot, 0, 0, -1);
    }

    /**
     * Any slot given with a unit other than Calendar.DATE is replaced by 0, so hour and minute
     * reminders never carry a slot.
     */
    public Reminder(int kind, int offset, int slot, long baseMillis, long rangeStart, long rangeEnd) {
        this.kind = kind;
        this.offset = offset;
        this.slot = kind == Calendar.DATE ? slot : 0;

        this.baseMillis = baseMillis;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        done = false;
        shown = false;
    }

    /**
     * Also copies the cached priority, so the copy does not recompute it.
     */
    public Reminder(Reminder original) {
        this(original.getKind(), original.getOffset(), original.getSlot(), original.getBaseMillis(), original.getRangeStart(), original.getRangeEnd());

        done = original.isDone();
        sent = original.isSent();
        priority = original.getPriority();
        shown = original.isShown();
    }

    public SpeechPriority getPriority() {
        if (priority == null) {
            priority = computePriority();
        }
        return priority;
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    public Reminder(Parcel in) {
        // Arguments are read left to right, matching the write order: kind, offset, slot, base,
        // rangeStart, rangeEnd, then done, sent and shown.
        this(
                in.readInt(),
                in.readInt(),
                in.readInt(),

                in.readLong(),
                in.readLong(),
                in.readLong()
        );

        done = in.readByte() == 1;
        sent = in.readByte() == 1;
        shown = in.readByte() == 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Reminder)) {
            return false;
        }

        Reminder other = (Reminder) obj;

        // Compares rangeEnd, unit, offset, slot, done and shown. sent, rangeStart, baseMillis and
        // priority are ignored, so reminders that differ only in those count as equal.
        return other.rangeEnd == rangeEnd &&
                other.kind == kind && other.offset == offset && other.slot == slot &&
                other.done == done && other.shown == shown;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal reminders always share a hash.
        // The long rangeEnd is folded into an int by XOR of its two halves.
        int result = (int) (rangeEnd ^ (rangeEnd >>> 32));
        result = 31 * result + kind;
        result = 31 * result + offset;
        result = 31 * result + slot;
        return result;
    }

    private SpeechPriority computePriority() {
        // Minute reminders are HIGH and hour reminders are MIDDLE. Any other unit is treated as
        // days, where a slot or a negative offset gives HIGH and a plain day on or after the start
        // gives MIDDLE, such as DATE +2 with no slot.
        if (kind == Calendar.MINUTE) {
            return SpeechPriority.HIGH;
        }

        if (kind == Calendar.HOUR_OF_DAY) {
            return SpeechPriority.MIDDLE;
        } else {
            if (slot != 0) {
                return SpeechPriority.HIGH;
            } else if(offset < 0) {
                return SpeechPriority.HIGH;
            } else {
                return SpeechPriority.MIDDLE;
            }
        }
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public long getBaseMillis() {
        return baseMillis;
    }

    public Calendar toCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(baseMillis);

        switch (kind) {
            case Calendar.HOUR_OF_DAY:
                cal.add(Calendar.HOUR_OF_DAY, offset);
                break;
            case Calendar.MINUTE:
                cal.add(Calendar.MINUTE, offset);
                break;
            default:
                // Any unit other than hours or minutes is added as days. With a base at 15:30,
                // offset -1 and no slot, the result is 00:00 of the previous day.
                cal.add(Calendar.DATE, offset);

                // AT_NOON lands on noon of that day, whatever the base time of day. Every other
                // slot lands on midnight of that day.
                if (slot == AT_NOON) {
                    cal.set(Calendar.HOUR_OF_DAY, 12);
                } else {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                }

                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                break;
        }

        return cal;
    }

    public long getTriggerMillis() {
        return toCalendar().getTimeInMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Slot codes stored in slot, where 0 means no slot. formatReminder and parseMatch each map
     * these codes to text, so a new code must be added to both.
     */
    public static final int AT_NOON = 1;
    public static final int AT_MORNING = 2;
    public static final int BEFORE_SLEEP = 3;
    public static final int BEFORE_OUTSIDE = 4;
    public static final int AFTER_RETURNING_HOME = 5;

    public static final int AFTER_WORK_OR_SCHOOL = 7;
    public static final int BEFORE_WORK_OR_SCHOOL = 6;

    public int getSlot() {
        return slot;
    }

    public int getKind() {
        return kind;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean isSent) {
        this.sent = isSent;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public String describe(){
        return MemoTextHelper.formatReminder(this);
    }

    @Override
    public String toString() {
        // Shows the base time, not the trigger time from toCalendar.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(baseMillis);

        return "start: " + cal.getTime() + ", description: " + describe();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // priority is not written; after unparceling it is recomputed on the first getPriority
        // call.
        dest.writeInt(kind);
        dest.writeInt(offset);
        dest.writeInt(slot);

        dest.writeLong(baseMillis);
        dest.writeLong(rangeStart);
        dest.writeLong(rangeEnd);

        dest.writeByte((byte) (done ? 1 : 0));
        dest.writeByte((byte) (sent ? 1 : 0));
        dest.writeByte((byte) (shown ? 1 : 0));
    }
}
