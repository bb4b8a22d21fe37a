/*
 * Holds a user's profile and converts it to and from the tagged binary form exchanged with the
 * device. parse walks a byte array as 16-bit tags, each followed by its value, fills a new
 * instance and skips unknown tags. serialize writes a fixed tag sequence whose fields depend on
 * the mode and on whether the device model is supported. Most fields live in a map keyed by name,
 * where an absent key means unset; the two dates are calendars offset from base days set by the
 * constructor; and the nickname flags record which nickname tags parse saw, which the sync
 * sequence reads to decide feature support.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.synonor.comm.ble.logging.Logger2;

public class TNTUserInformation
{
    /**
     * Integer codes for the area byte. The lettered and the named codes reuse the values 0 to 4,
     * and either set is stored as the plain int passed to setArea.
     */
    public static class TNTArea {

        /**
         * area A0
         */
        public static final int AREA_A0 = 0;

        /**
         * area A1
         */
        public static final int AREA_A1 = 1;

        /**
         * area A2
         */
        public static final int AREA_A2 = 2;

        /**
         * area A3
         */
        public static final int AREA_A3 = 3;

        /**
         * area A4
         */
        public static final int AREA_A4 = 4;

        /**
         * area A5
         */
        public static final int AREA_A5 = 5;

        /**
         * area A6
         */
        public static final int AREA_A6 = 6;

        /**
         * area A7
         */
        public static final int AREA_A7 = 7;

        /**
         * area A8
         */
        public static final int AREA_A8 = 8;

        /**
         * area A9
         */
        public static final int AREA_A9 = 9;

        public static final int HOKKAIDO = 0;

        public static final int TOHOKU = 1;

        public static final int HONSHU_SHIKOKU = 2;

        public static final int KYUSHU = 3;

        public static final int OKINAWA = 4;

        /**
         * undefined value
         */
        public static final int UNKNOWN = -1;

        public static final int MACHINE = 0xfe;

        private TNTArea() { }
    }

    public static class TNTFigure {
        public static final int NORMAL = 0;

        public static final int ATHLETE = 1;
        private TNTFigure() { }
    }

    public static class TNTGender {
        public static final int MALE = 0;

        public static final int FEMALE = 1;
        private TNTGender() { }
    }

    /**
     * Only OFF and ON are ever written to or accepted from the device; NONE is the constructor's
     * default and the value any invalid input is mapped to.
     */
    public static class TNTEpPulseSetting {
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int NONE = 2;

        private TNTEpPulseSetting() {}
    }

    /**
     * Keyed by field name. serialize uses containsKey to tell an unset field from a set one and
     * writes 0, or the area default, for unset ones. EpPulseSetting is always present because the
     * constructor stores it.
     */
    private final Map values = new LinkedHashMap();
    /**
     * Date and time, held as offsets that parse adds to the constructor's base of 1 January 2000.
     */
    private final Calendar dateCalendar;
    /**
     * Birth date, offset by parse from the base of 1 January 1900.
     */
    private final Calendar birthCalendar;

    /**
     * The single unit code that every unit getter converts; mode 0 writes it as a 32-bit value.
     */
    private int unitCode;
    /**
     * Set by parse when the 5-byte nickname tag is seen, even if an extended nickname replaced its
     * text.
     */
    private boolean nicknameSet;
    /**
     * Set by parse whenever the extended nickname tag is seen, including with a length of 0.
     */
    private boolean nicknameExtended;
    /**
     * The length byte read with the extended nickname tag; it stays 0 when that tag is absent.
     */
    private int nicknameLength;

    private String getStringValue(String key)
    {
        return (String)values.get(key);
    }

    /**
     * Returns 0 for a key that was never set.
     */
    private int getIntValue(String key)
    {
        return values.containsKey(key) ? ((Integer)values.get(key)).intValue() : 0;
    }

    /**
     * Returns null for null data, and also for data whose reading raises an IOException or
     * IllegalStateException, after logging the error; other exceptions propagate. Tags are handled
     * in the order they appear, so a repeated value tag overwrites the earlier value, while the
     * date tags add to the calendars each time.
     */
    static TNTUserInformation parse(byte data[])
    {
        TNTUserInformation information = null;
        if(data != null){
            information = new TNTUserInformation();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            String extendedNickname = null;
            try{
                // available() on a byte array stream is the count of unread bytes, so the loop
                // runs until all data is consumed.
                for(;bytearrayinputstream.available() > 0;){
                    int tag = BtUtil.readUint16(bytearrayinputstream);
                    switch(tag){
                        case 25402:
                            information.setStrideLengthWalking(BtUtil.readString(bytearrayinputstream));
                            break;
                        case 25403:
                            information.setStrideLengthRunning(BtUtil.readString(bytearrayinputstream));
                            break;
                        case 27196:
                            // The count is 1-based from the constructor's base day, so 1 keeps
                            // that day and 32 moves it forward 31 days. A repeated tag adds again.
                            information.birthCalendar.add(Calendar.DAY_OF_YEAR, BtUtil.readUint16(bytearrayinputstream) - 1);
                            break;
                        case 27191:
                            // Single-byte values are stored as read. At the end of the data read()
                            // yields -1, and that value is stored.
                            information.setGender(bytearrayinputstream.read());
                            break;
                        case 27192:
                            information.setFigure(bytearrayinputstream.read());
                            break;
                        case 27195:
                            information.setActivityLevel(bytearrayinputstream.read());
                            break;
                        case 27198:
                            information.setHeight(BtUtil.readString(bytearrayinputstream));
                            break;
                        // Tags not matched above pass through nested switches. 32289 is read and
                        // discarded, 32290 holds the extended nickname, 32291 the ep pulse
                        // setting, 24655, 24609 and 24610 decimal values, and 25404 a one-byte
                        // level. Any other tag is skipped by BtUtil.skipTag.
                        default:
                            switch(tag){
                                default:
                                    switch(tag){
                                        default:
                                            BtUtil.skipTag(bytearrayinputstream, tag);
                                            break;
                                        case 25404:
                                            information.setStepsDistinctionLevel(bytearrayinputstream.read());
                                            break;
                                    }
                                    break;
                                case 32289:
                                    BtUtil.readField(bytearrayinputstream);
                                    break;
                                case 32290:
                                    // A length byte precedes the text, so a length of 10 reads the
                                    // next 10 bytes as the nickname. A length of 0 reads no text
                                    // and leaves a short nickname in place, but the extended flag
                                    // and the length are still recorded.
                                    int length = bytearrayinputstream.read();
                                    if(length > 0){
                                        extendedNickname = BtUtil.readFixedString(bytearrayinputstream, length);
                                        // Overwrites any short nickname read earlier, and a later
                                        // short tag finds extendedNickname set and leaves it
                                        // alone, so the extended name wins in either tag order.
                                        information.setNickname(extendedNickname);
                                    }
                                    information.nicknameExtended = true;
                                    information.nicknameLength = length;
                                    break;
                                case 32291:
                                    // A leading count byte of 0 means no setting byte follows. A
                                    // setting other than 0 or 1 is ignored, leaving the default of
                                    // 2.
                                    if(bytearrayinputstream.read() > 0){
                                        int setting = bytearrayinputstream.read();
                                        if(isValidEpPulse(setting)) {
                                            information.setEpPulseSetting(setting);
                                        }
                                    }
                                    break;

                                case 24655:
                                    // Decimal values are kept as strings, which serialize parses
                                    // back with Float.valueOf.
                                    information.setTare(BtUtil.readDecimal(bytearrayinputstream));
                                    break;
                                case 24609:
                                    information.setWeight(BtUtil.readDecimal(bytearrayinputstream));
                                    break;
                                case 24610:
                                    information.setBodyFat(BtUtil.readDecimal(bytearrayinputstream));
                                    break;
                            }
                            break;
                        case 27197:
                            String shortNickname = BtUtil.readFixedString(bytearrayinputstream, 5);
                            // the extended nickname takes precedence over the short one
                            if(extendedNickname == null)
                                information.setNickname(shortNickname);
                            information.nicknameSet = true;
                            break;
                        case 27186:
                            // The day count is added to the constructor's base day, so 0 keeps it.
                            information.dateCalendar.add(Calendar.DAY_OF_YEAR, BtUtil.readUint16(bytearrayinputstream));
                            break;
                        case 27187:
                            // The raw value counts half-seconds, and the remainder is dropped:
                            // 7201 gives 3600 seconds.
                            int seconds = BtUtil.readUint24(bytearrayinputstream) / 2;
                            information.dateCalendar.add(Calendar.SECOND, seconds);
                            break;
                        case 27155:
                            information.setArea(bytearrayinputstream.read());
                            break;
                        case 27157:
                            information.setUnit(BtUtil.readUint32(bytearrayinputstream));
                            break;
                    }
                }
            }catch(IOException e){
                Logger2.error(e, "failed to parse user information");
                information = null;
            }catch(IllegalStateException e){
                Logger2.error(e, "failed to parse user information");
                information = null;
            }finally{
                try{
                    bytearrayinputstream.close();
                }catch(IOException ignored){ /* empty block */ }
            }
        }
        return information;
    }

    protected final boolean isNicknameExtended(){
        return nicknameExtended;
    }

    protected final boolean isNicknameSet(){
        return nicknameSet;
    }

    /**
     * Only OFF (0) and ON (1) are valid; NONE (2) and every other value are not.
     */
    private static boolean isValidEpPulse(int i){
        return i == 1 || i == 0;
    }

    /**
     * Encodes the leading whole characters of s that fit in maxBytes.
     */
    private static byte[] fitBytes(String s, int maxBytes){
        // Encodes with the platform default charset, which is UTF-8 on Android. Each pass drops
        // one character from the end, or two when they form a surrogate pair, until the bytes fit.
        // For example, "abcdé" is 6 bytes, so with a limit of 5 the é is dropped and "abcd" (4
        // bytes) is returned; the result can be empty.
        int end = s.length();
        byte[] bytes = s.getBytes();
        while(bytes.length > maxBytes && end > 0){
            end--;
            if(end > 0 && Character.isLowSurrogate(s.charAt(end)) && Character.isHighSurrogate(s.charAt(end - 1)))
                end--;
            bytes = s.substring(0, end).getBytes();
        }
        return bytes;
    }

    /**
     * Writes the message type byte first, then the date and time, the 5-byte nickname, the 10-byte
     * extended nickname for supported models, the birth date and the gender, and then the
     * mode-specific fields. Mode 1 returns from inside the try, while mode 0 and any other mode
     * return after the final close, so other modes get only the common fields. An IOException
     * yields null. deviceInformation must be non-null, because every mode queries it.
     */
    static byte[] serialize(int messageType, TNTUserInformation information, int mode, TNTDeviceInformation deviceInformation)
    {
        int defaultArea = 0;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try{
            bytearrayoutputstream.write(messageType);
            BtUtil.writeUint16(27186, bytearrayoutputstream);
            BtUtil.writeUint16(BtUtil.daysSince2000(information.dateCalendar.getTime()), bytearrayoutputstream);
            BtUtil.writeUint16(27187, bytearrayoutputstream);
            BtUtil.writeUint24(BtUtil.toTimeValue(information.dateCalendar.getTime()), bytearrayoutputstream);
            BtUtil.writeUint16(27197, bytearrayoutputstream);
            // The field is always exactly 5 bytes. Shorter names are padded with zeros and longer
            // ones are cut to the whole characters that fit in 5 bytes.
            byte[] nicknameBytes = new byte[5];
            Arrays.fill(nicknameBytes, (byte) 0);
            String nickname = information.getNickname();
            if(nickname != null){
                byte[] fitted = fitBytes(nickname, 5);
                System.arraycopy(fitted, 0, nicknameBytes, 0, fitted.length);
            }
            bytearrayoutputstream.write(nicknameBytes, 0, 5);
            if(deviceInformation.isSupportedModel()){
                BtUtil.writeUint16(32290, bytearrayoutputstream);
                // Length byte for the extended nickname, matching the length byte parse reads for
                // tag 32290.
                bytearrayoutputstream.write(10);
                byte[] extendedNicknameBytes = new byte[10];
                Arrays.fill(extendedNicknameBytes, (byte) 0);
                if(nickname != null){
                    byte[] extendedFitted = fitBytes(nickname, 10);
                    System.arraycopy(extendedFitted, 0, extendedNicknameBytes, 0, extendedFitted.length);
                }
                bytearrayoutputstream.write(extendedNicknameBytes, 0, 10);
            }
            BtUtil.writeUint16(27196, bytearrayoutputstream);
            BtUtil.writeUint16(BtUtil.birthDateCount(information.birthCalendar.getTime()), bytearrayoutputstream);
            // An unset gender is written as 0, as are the other unset one-byte fields below.
            int gender = information.values.containsKey("Gender") ? information.getGender() : 0;
            BtUtil.writeUint16(27191, bytearrayoutputstream);
            bytearrayoutputstream.write(gender);
            int figure;
            if(mode == 0){
                figure = information.values.containsKey("Figure") ? information.getFigure() : 0;
                BtUtil.writeUint16(27192, bytearrayoutputstream);
                bytearrayoutputstream.write(figure);
                int height;
                // Decimal strings are scaled to integers and truncated: height "170.5" becomes
                // 1705, and tare "0.25" becomes 25. A value that does not parse becomes 0, and
                // Math.max turns negatives into 0 before the 16-bit write.
                if(information.values.containsKey("Height"))
                    try{
                        height = (int)(10F * Float.valueOf(information.getHeight()).floatValue());
                    }catch(NumberFormatException e){
                        height = 0;
                    }
                else
                    height = 0;
                BtUtil.writeUint16(27198, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, height), bytearrayoutputstream);
                int activityLevel = information.values.containsKey("ActivityLevel") ? information.getActivityLevel() : 0;
                BtUtil.writeUint16(27195, bytearrayoutputstream);
                bytearrayoutputstream.write(activityLevel);
                int tare;
                if(information.values.containsKey("Tare"))
                    try{
                        tare = (int)(100F * Float.valueOf(information.getTare()).floatValue());
                    }catch(NumberFormatException e){
                        tare = 0;
                    }
                else
                    tare = 0;
                BtUtil.writeUint16(24655, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, tare), bytearrayoutputstream);
                BtUtil.writeUint16(27157, bytearrayoutputstream);
                BtUtil.writeUint32(information.getUnit(), bytearrayoutputstream);
                // An unset area is written as defaultArea, which is 0.
                int area = information.values.containsKey("Area") ? information.getArea() : defaultArea;
                BtUtil.writeUint16(27155, bytearrayoutputstream);
                bytearrayoutputstream.write(area);
                // The constructor always stores an ep pulse key, so this tag is written only for
                // supported models with a stored value of 0 or 1; the default of 2 leaves it out.
                if(deviceInformation.isSupportedModel() && information.values.containsKey("EpPulseSetting")){
                    int epPulseSetting = information.getEpPulseSetting();
                    if(isValidEpPulse(epPulseSetting)){
                        BtUtil.writeUint16(32291, bytearrayoutputstream);
                        bytearrayoutputstream.write(1);
                        bytearrayoutputstream.write(epPulseSetting);
                    }
                }
            }else
            if(mode == 1){
                int height;
                if(information.values.containsKey("Height"))
                    try{
                        height = (int)(10F * Float.valueOf(information.getHeight()).floatValue());
                    }catch(NumberFormatException e){
                        height = 0;
                    }
                else
                    height = 0;
                BtUtil.writeUint16(27198, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, height), bytearrayoutputstream);
                int weight;
                // Weight and body fat are scaled by 100, so "65.5" becomes 6550; the stride
                // lengths below are scaled by 10, like the height.
                if(information.values.containsKey("Weight"))
                    try{
                        weight = (int)(100F * Float.valueOf(information.getWeight()).floatValue());
                    }catch(NumberFormatException e){
                        weight = 0;
                    }
                else
                    weight = 0;
                BtUtil.writeUint16(24609, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, weight), bytearrayoutputstream);
                int bodyFat;
                if(information.values.containsKey("BodyFat"))
                    try{
                        bodyFat = (int)(100F * Float.valueOf(information.getBodyFat()).floatValue());
                    }catch(NumberFormatException e){
                        bodyFat = 0;
                    }
                else
                    bodyFat = 0;
                BtUtil.writeUint16(24610, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, bodyFat), bytearrayoutputstream);
                int strideWalking;
                if(information.values.containsKey("StrideLengthWalking"))
                    try{
                        strideWalking = (int)(10F * Float.valueOf(information.getStrideLengthWalking()).floatValue());
                    }catch(NumberFormatException e){
                        strideWalking = 0;
                    }
                else
                    strideWalking = 0;
                BtUtil.writeUint16(25402, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, strideWalking), bytearrayoutputstream);
                int strideRunning;
                if(information.values.containsKey("StrideLengthRunning"))
                    try{
                        strideRunning = (int)(10F * Float.valueOf(information.getStrideLengthRunning()).floatValue());
                    }catch(NumberFormatException e){
                        strideRunning = 0;
                    }
                else
                    strideRunning = 0;
                BtUtil.writeUint16(25403, bytearrayoutputstream);
                BtUtil.writeUint16(Math.max(0, strideRunning), bytearrayoutputstream);
                int stepsLevel = information.values.containsKey("StepsDistinctionLevel") ? information.getStepsDistinctionLevel() : 0;
                BtUtil.writeUint16(25404, bytearrayoutputstream);
                bytearrayoutputstream.write(Math.max(0, stepsLevel));
                // Mode 1 returns the buffer here, and the finally block still closes the stream
                // afterwards.
                return bytearrayoutputstream.toByteArray();
            }
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                bytearrayoutputstream.close();
            }
            catch(IOException ignored) { }
        }
        // Reached by mode 0 and by any other mode.
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Calendar.set leaves the millisecond field from getInstance, so both base dates carry the
     * milliseconds of the moment of creation, in the current time zone.
     */
    public TNTUserInformation()
    {
        unitCode = 0;
        nicknameSet = false;
        nicknameExtended = false;
        nicknameLength = 0;
        dateCalendar = Calendar.getInstance();
        dateCalendar.set(2000, 0, 1, 0, 0, 0);
        birthCalendar = Calendar.getInstance();
        birthCalendar.set(1900, 0, 1, 0, 0, 0);
        // Starts the ep pulse setting at NONE, so it is never unset and getEpPulseSetting returns
        // 2 until it is changed.
        values.put("EpPulseSetting", Integer.valueOf(2));
    }

    protected final int getNicknameLength()
    {
        return nicknameLength;
    }

    public int getActivityLevel()
    {
        return getIntValue("ActivityLevel");
    }

    public int getArea()
    {
        return getIntValue("Area");
    }

    public String getBodyFat()
    {
        return getStringValue("BodyFat");
    }

    /**
     * All unit getters convert the same unitCode, so setUnit changes every unit label at once.
     */
    public String getBodyFatUnit()
    {
        return TNTUnit.getRatioUnit(unitCode);
    }

    /**
     * Calendar.getTime returns a new Date, so changing it does not alter this object.
     */
    public Date getDate()
    {
        return dateCalendar.getTime();
    }

    public Date getDateOfBirth()
    {
        return birthCalendar.getTime();
    }

    public int getEpPulseSetting() {
        return getIntValue("EpPulseSetting");
    }

    public int getFigure()
    {
        return getIntValue("Figure");
    }

    public int getGender()
    {
        return getIntValue("Gender");
    }

    public String getHeight()
    {
        return getStringValue("Height");
    }

    public String getHeightUnit()
    {
        return TNTUnit.getLengthUnit(unitCode);
    }

    public String getNickname()
    {
        return getStringValue("Nickname");
    }

    public int getStepsDistinctionLevel()
    {
        return getIntValue("StepsDistinctionLevel");
    }

    public String getStrideLengthRunning()
    {
        return getStringValue("StrideLengthRunning");
    }

    public String getStrideLengthRunningUnit()
    {
        return TNTUnit.getLengthUnit(unitCode);
    }

    public String getStrideLengthWalking()
    {
        return getStringValue("StrideLengthWalking");
    }

    public String getStrideLengthWalkingUnit()
    {
        return TNTUnit.getLengthUnit(unitCode);
    }

    public String getTare()
    {
        return getStringValue("Tare");
    }

    public String getTareUnit()
    {
        return TNTUnit.getWeightUnit(unitCode);
    }

    public int getUnit()
    {
        return unitCode;
    }

    public String getWeight()
    {
        return getStringValue("Weight");
    }

    public String getWeightUnit()
    {
        return TNTUnit.getWeightUnit(unitCode);
    }

    public void setActivityLevel(int i)
    {
        values.put("ActivityLevel", Integer.valueOf(i));
    }

    public void setArea(int i)
    {
        values.put("Area", Integer.valueOf(i));
    }

    public void setBodyFat(String s)
    {
        values.put("BodyFat", s);
    }

    /**
     * Replaces the whole date and time, including any offsets parse added.
     */
    public void setDate(Date date)
    {
        dateCalendar.setTime(date);
    }

    public void setDateOfBirth(Date date)
    {
        birthCalendar.setTime(date);
    }

    /**
     * Any value other than 0 or 1 is stored as NONE, so 5 becomes 2.
     */
    public void setEpPulseSetting(int i)
    {
        if (!isValidEpPulse(i)){
            i = TNTEpPulseSetting.NONE;
        }
        values.put("EpPulseSetting", Integer.valueOf(i));
    }

    public void setFigure(int i)
    {
        values.put("Figure", Integer.valueOf(i));
    }

    public void setGender(int i)
    {
        values.put("Gender", Integer.valueOf(i));
    }

    public void setHeight(String s)
    {
        values.put("Height", s);
    }

    /**
     * Only serialize limits the length: to 5 bytes in the short field and 10 bytes in the extended
     * one.
     */
    public void setNickname(String s)
    {
        values.put("Nickname", s);
    }

    public void setStepsDistinctionLevel(int i)
    {
        values.put("StepsDistinctionLevel", Integer.valueOf(i));
    }

    public void setStrideLengthRunning(String s)
    {
        values.put("StrideLengthRunning", s);
    }

    public void setStrideLengthWalking(String s)
    {
        values.put("StrideLengthWalking", s);
    }

    public void setTare(String s)
    {
        values.put("Tare", s);
    }

    public void setUnit(int i)
    {
        unitCode = i;
    }

    public void setWeight(String s)
    {
        values.put("Weight", s);
    }
}
