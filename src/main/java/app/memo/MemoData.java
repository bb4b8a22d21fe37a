/*
 * Holds one memo's time window and state, and carries it between Android components as a
 * Parcelable. Callers fill the two int bit sets with addWeightMemoFlag and addValdeNiaFlag, then
 * query them through the mask helpers, which test whole masks rather than single bits.
 * MemoTextHelper reads the start and end through the protected getters to build reminder lists.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.memo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import app.util.DebugLog;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Parcelable memo with a start/end window and two bit sets, weightMemoFlags and valdeNiaFlags,
 * which are only queried through the mask helpers below.
 */
public class MemoData implements Parcelable {
    private String title;
    private boolean allDay;
    private Calendar start;
    private Calendar end;
    private String notes;
    private String description;

    private long alarmMillis;
    private boolean done;

    private int weightMemoFlags;
    private String weightKg;
    private int valdeNiaFlags;
    private int sentCount;

    /**
     * Starts at the current time cut down to the whole hour, with minute, second and millisecond
     * zeroed, and ends seven days later. The description stays null, and every counter and flag
     * set starts at zero.
     */
    public MemoData(String defaultTitle) {
        this.start = Calendar.getInstance();
        this.start.add(Calendar.HOUR_OF_DAY, 0);
        this.start.set(Calendar.MINUTE, 0);
        this.start.set(Calendar.SECOND, 0);
        this.start.set(Calendar.MILLISECOND, 0);
        // Cloned so that adding seven days to end leaves start unchanged.
        this.end = (Calendar) this.start.clone();
        this.end.add(Calendar.DAY_OF_YEAR, 1 * 7);
        this.title = defaultTitle;
        this.allDay = false;
        this.notes = null;
        this.alarmMillis = 0L;
        done = false;

        this.weightMemoFlags = 0;
        this.valdeNiaFlags = 0;
        this.sentCount = 0;
        this.weightKg = null;
    }


    /**
     * @param title Event Title
     * @param reminders list of reminders
     */
    public MemoData(String title, List<String> reminders, String selectedText) {
        this(title);

        // The defaults above are already set when TenseResolver.resolve receives this memo with
        // the selected text and reminder strings.
        TenseResolver.resolve(this, selectedText, reminders);
    }

    /**
     * Each Calendar comes from Calendar.getInstance, so it carries the default time zone. The
     * millis are stored as given, with no check that end follows start.
     */
    public MemoData(String title, long startMillis, long endMillis, boolean allDay, String notes, String description) {
        this.title = title;
        this.start = Calendar.getInstance();
        this.start.setTimeInMillis(startMillis);
        this.end = Calendar.getInstance();
        this.end.setTimeInMillis(endMillis);
        this.allDay = allDay;
        this.notes = notes;
        this.description = description;
        this.alarmMillis = 0L;
        done = false;
        this.weightMemoFlags = 0;
        this.valdeNiaFlags = 0;
        this.sentCount = 0;
        this.weightKg = null;

        if(DebugLog.isEnabled()) {
            DebugLog.debugLog("EmoMemoData", "new " + this.toString());
        }
    }

    /**
     * Stores the caller's Calendar itself, not a copy, so later changes to it move this memo's
     * start; getStart and getEnd likewise hand out the live objects.
     */
    protected void setStart(Calendar start) {
        this.start = start;
    }

    public long getStartMillis() {
        return start.getTimeInMillis();
    }

    public Date getStartDate() {
        return start.getTime();
    }

    protected Calendar getStart() {
        return start;
    }

    public long getEndMillis() {
        return end.getTimeInMillis();
    }

    protected Calendar getEnd() {
        return end;
    }

    protected void setEnd(Calendar end) {
        this.end = end;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * 特定のビットが立っているか。
     */
    public boolean hasWeightFlag(int mask) {
        // True only when every bit of mask is set; extra bits in the flags do not matter, and a
        // mask of 0 always gives true. For example, flags 0x7 with mask 0x5 gives true, and with
        // mask 0x8 gives false.
        return (weightMemoFlags & mask) == mask;
    }

    /**
     * Same all-bits test as hasWeightFlag, applied to valdeNiaFlags.
     */
    public boolean hasVoiceFlag(int mask) {
        return (valdeNiaFlags & mask) == mask;
    }



    /**
     * フラグと mask の排他的論理和が 15 (1111) なら true
     */
    public boolean hasWeightFlagsExcept(int mask) {
        // True when flags and mask together cover exactly bits 0 to 3 with no overlap and neither
        // has a higher bit. For example, flags 0x7 with mask 0x8 gives 0xF and true, while flags
        // 0xF with mask 0x8 gives 0x7 and false.
        return (weightMemoFlags ^ mask) == 15;
    }

    public boolean hasValdeNia() {
        return hasVoiceFlag(0x1 + 0x4);
    }

    /**
     * @return 全項目が入力済みかつ体重が正しい値か
     */
    public boolean isWeightRecordable() {
        // Needs all four low weight bits (mask 0xF) and then a weight inside the accepted range;
        // when a bit is missing, isWeightValid is not reached.
        return hasWeightFlag(0x1 + 0x2 + 0x4 + 0x8) && isWeightValid();
    }

    public boolean hasAlarmBefore() {
        // True when bit 0x1 is set together with at least one of 0x10, 0x20 or 0x40.
        return hasVoiceFlag(0x1 + 0x10) || hasVoiceFlag(0x1 + 0x20) || hasVoiceFlag(0x1 + 0x40);
    }

    public boolean hasAlarmAfter() {
        // Here 0x10 counts on its own, while 0x20 and 0x40 still need 0x1 alongside.
        return hasVoiceFlag(0x10) || hasVoiceFlag(0x1 + 0x20) || hasVoiceFlag(0x1 + 0x40);
    }

    public boolean isWeightValid() {
        if (weightKg != null) {
            BigDecimal weightMin = new BigDecimal(20);
            BigDecimal weightMax = new BigDecimal(200);
            // BigDecimal compares the decimal value, so both bounds are inclusive: "20" and
            // "200.0" pass and "19.99" fails. Text that is not a number makes this constructor
            // throw NumberFormatException instead of returning false.
            BigDecimal weight = new BigDecimal(weightKg);
            return weightMin.compareTo(weight) <= 0 && weight.compareTo(weightMax) <= 0;
        } else {
            return false;
        }
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getWeightKg() {
        return weightKg;
    }

    public int getNotifyType() {
        // 0x20 takes precedence: it gives 2 when 0x2 is also set and 1 otherwise. Only without
        // 0x20 does 0x40 give 3, and with neither bit the result is 0.
        if (hasVoiceFlag(0x20)) {
            if (hasVoiceFlag(0x2)) {
                return 2;
            }
            return 1;
        } else if (hasVoiceFlag(0x40)) {
            return 3;
        } else {
            return 0;
        }
    }

    public int getSentCount() {
        return sentCount;
    }

    public void addWeightMemoFlag(int mask) {
        // Flags only accumulate through OR; no method in this class clears a bit.
        weightMemoFlags = weightMemoFlags | mask;
        DebugLog.debugLog("EmoMemoData", "mWeightMemoElement = " + Integer.toHexString(weightMemoFlags));
    }

    public void addSentCount(int count) {
        sentCount = sentCount + count;
    }

    public void addValdeNiaFlag(int mask) {
        valdeNiaFlags = valdeNiaFlags | mask;
        DebugLog.debugLog("EmoMemoData", "mValdeNiaElement = " + Integer.toHexString(valdeNiaFlags));
    }

    public void setWeightKg(String weightKg) {
        this.weightKg = weightKg;
        DebugLog.debugLog("EmoMemoData", "mWeightKg = " + weightKg);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "EmoMemoData@" + "{" + "title=" + title +
               ", start=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", start) +
               ", end=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", end) +
               ", isAllDay=" + allDay + ", description="  + description + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads values in exactly this order, so a field added or moved
        // here must be matched there.
        dest.writeString(title);
        dest.writeLong(start.getTimeInMillis());
        dest.writeLong(end.getTimeInMillis());
        dest.writeByte((byte) (allDay ? 1 : 0));
        dest.writeString(notes);
        dest.writeString(description);

        dest.writeLong(alarmMillis);
        dest.writeByte((byte) (done ? 1 : 0));

        dest.writeInt(weightMemoFlags);
        dest.writeString(weightKg);
        dest.writeInt(valdeNiaFlags);
        dest.writeInt(sentCount);
    }

    public static final Creator<MemoData> CREATOR = new Creator<MemoData>() {
        public MemoData createFromParcel(Parcel in) {
            return new MemoData(in);
        }

        public MemoData[] newArray(int size) {
            return new MemoData[size];
        }
    };

    /**
     * Java evaluates the arguments left to right, so the first six reads match the first six
     * writes, and the rest follow the order of writeToParcel. Going through the six-argument
     * constructor also logs the memo when debug logging is on.
     */
    private MemoData(Parcel in) {
        this(
                in.readString(),
                in.readLong(),
                in.readLong(),
                in.readByte() == 1,
                in.readString(),
                in.readString()
        );

        this.alarmMillis = in.readLong();
        this.done = in.readByte() == 1;
        this.weightMemoFlags = in.readInt();
        this.weightKg = in.readString();
        this.valdeNiaFlags = in.readInt();
        this.sentCount = in.readInt();
    }
}
