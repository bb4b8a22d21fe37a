/*
 * Decodes a device-information payload into a TNTDeviceInformation value and then carries those
 * values as a plain bean. parse reads two 16-bit IDs and then loops over tagged fields. It stores
 * each known tag's payload in a formatted field and hands unknown tags to BtUtil.skipTag. A static
 * table supplies a model name only when no tag gave one. isSupportedModel and lowestUnitFlag
 * derive answers from the model ID text and the unit bitmask, so parse or the setters must have
 * filled those fields first.
 */
package jp.co.synonor.comm.ble;

import jp.co.synonor.comm.ble.logging.Logger2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TNTDeviceInformation {
   
    /**
     * Fallback model names keyed by numeric model ID; parse consults it only when no tag supplied
     * a name, and an ID missing from it leaves modelName null.
     */
    private static final Map modelNames = new LinkedHashMap();
    /**
     * Model IDs that isSupportedModel rejects, compared against ISMNModel after it is parsed back
     * from hex text.
     */
    private static final int[] excludedModelIds;
    /**
     * Unit bits in the order lowestUnitFlag tests them, lowest first.
     */
    private static final int[] unitFlags;
    private String ISMNVendor;
    private String ISMNModel;
    private String MYHSerialNumber;
    private String softwareVersion;
    private String firmwareVersion;
    private int country;
    private int totalMeasurementCount;
    private String batteryLevel;
    private int maxPersonMemory;
    private String modelName;
    private String bluetoothAddress;
    private int unit;
    private int nicknameAvailableLength;
    private String measurementTimeout;
    private boolean activeHabitVisible;
    /**
     * Set once by the constructor; buildInsightJson in TNTInsightClient uses it to choose the
     * measurement data layout, with 0 and 1 getting writer methods and any other value getting
     * null data.
     */
    private final int deviceCode;
    private int electrodeNumberType;
    private boolean epPulseSettingAvailable;
    
    
    static 
    {
        unitFlags = (new int[] {
            1, 2, 4
        });
        modelNames.put(Integer.valueOf(136), "RD-900 ");
        modelNames.put(Integer.valueOf(137), "RD-901 ");
        modelNames.put(Integer.valueOf(144), "AM-160 ");
        excludedModelIds = (new int[] {
            144, 150, 259, 276
        });
    }
    
    /**
     * Returns the first of 1, 2, 4 whose bit is set in unit; e.g. unit 6 gives 2, while unit 0 or
     * a mask with none of these bits falls back to 1.
     */
    final int lowestUnitFlag()
    {
        int [] temp = unitFlags;
        for(int i = 0; i < 3; i++)
            if((unit & temp[i]) != 0)
                return temp[i];

        return 1;
    }
    
    // Vendor and model IDs come first, followed by a sequence of tagged fields.
    static TNTDeviceInformation parse(int deviceCode, byte data[])
    {
        // A null payload skips parsing and returns null; an IOException or IllegalStateException
        // raised while reading is logged and also ends in null instead of being thrown.
        if(data != null)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            try
            {
                TNTDeviceInformation devInfo = new TNTDeviceInformation(deviceCode);
                // IDs are kept as four uppercase hex digits, e.g. 144 becomes "0090";
                // isSupportedModel parses that text back with radix 16.
                devInfo.ISMNVendor = String.format("%04X", new Object[] {
                    Integer.valueOf(BtUtil.readUint16(bis))
                });
                // Also kept as an int so the fallback name lookup after the loop can use it.
                int model = BtUtil.readUint16(bis);
                devInfo.ISMNModel = String.format("%04X", new Object[] {
                    Integer.valueOf(model)
                });
                
                // Each iteration consumes one 16-bit tag and then exactly the payload its case
                // reads; if a case read the wrong length, every following tag would be read from
                // the wrong position.
                while(bis.available() > 0)
                {
                    int tag = BtUtil.readUint16(bis);
                    switch(tag)
                    {
                    default:
                        // Unknown tags are passed with the stream to BtUtil.skipTag so the next
                        // read can land on a tag.
                        BtUtil.skipTag(bis, tag);
                        continue;

                    case 27156:
                        devInfo.country = bis.read();
                        continue;

                    case 27158:
                        devInfo.modelName = BtUtil.readFixedString(bis, 8);
                        continue;

                    case 27153:
                        // One byte rendered as decimal text, e.g. 85 becomes "85".
                        devInfo.batteryLevel = (new StringBuilder()).append("").append(bis.read()).toString();
                        continue;

                    case 26666:
                        devInfo.totalMeasurementCount = BtUtil.readUint32(bis);
                        continue;

                    case 27182:
                        // Zero-padded to ten digits, e.g. 1234 becomes "0000001234".
                        devInfo.MYHSerialNumber = String.format("%010d", new Object[] {
                            Integer.valueOf(BtUtil.readUint32(bis))
                        });
                        continue;

                    case 25394:
                        devInfo.maxPersonMemory = bis.read();
                        continue;

                    case 27157:
                        devInfo.unit = BtUtil.readUint32(bis);
                        continue;

                    case 27154:
                        // The raw value counts tenths, so 125 becomes 12.5 and is stored as "12.5"
                        // with one decimal place.
                        float f = (float)BtUtil.readUint16(bis) / 10F;
                        devInfo.measurementTimeout = String.format("%.01f", new Object[] {
                            Float.valueOf(f)
                        });
                        continue;

                    case 27183:
                    {
                        // The high nibble is the major part and the low nibble the minor part, so
                        // byte 0x23 gives "2.3".
                        int version = bis.read();
                        devInfo.softwareVersion = String.format("%d.%d", new Object[] {
                            Integer.valueOf(version >> 4 & 0xf), Integer.valueOf(version & 0xf)
                        });
                        continue;
                    }

                    case 27184:
                    {
                        // Same nibble split as the software version.
                        int version = bis.read();
                        devInfo.firmwareVersion = String.format("%d.%d", new Object[] {
                            Integer.valueOf(version >> 4 & 0xf), Integer.valueOf(version & 0xf)
                        });
                        continue;
                    }

                    case 27177:
                        StringBuilder sb = new StringBuilder();
                        int i = 0;
                        // Reads exactly six bytes and joins them as two uppercase hex digits each
                        // with no separators, giving a 12-character string.
                        do
                        {
                            if(i >= 6)
                                break;
                            sb.append(String.format("%02X", new Object[] {
                                Integer.valueOf(bis.read())
                            }));
                            i++;
                        } while(true);
                        devInfo.bluetoothAddress = sb.toString();
                        continue;

                    case 32289:
                        // A nested field; only one carrying the model-name tag is used, and it
                        // overwrites any name set earlier because later tags win.
                        BtUtil field = BtUtil.readField(bis);
                        if(field.getValue() == 27158)
                        {
                            devInfo.modelName = BtUtil.bytesToString(field.getData());
                        }
                        continue;
                    }
                }
               
                // The table is consulted only after every tag is read, so a name from either tag
                // takes precedence; e.g. model 144 with no name tag gets its table entry.
                if(devInfo.modelName == null)
                    devInfo.modelName = (String)modelNames.get(Integer.valueOf(model));
                return devInfo;
            } catch (IOException ex) {
                Logger2.log(ex, "failed to parse device information");
            } catch (IllegalStateException ex) {
                Logger2.log(ex, "failed to parse device information");
            }   
            finally
            {
                // Closing is attempted on every path, including the successful return and both
                // logged failures.
                try {
                    bis.close();
                } catch (IOException ignore) {}
            }
        }
       
        return null;
    }
    
    public TNTDeviceInformation(int deviceCode)
    {
        this.deviceCode = deviceCode;
    }
    
    final int getDeviceCode()
    {
        return deviceCode;
    }
    
    /**
     * Requires ISMNModel to hold hex text, set by parse or setISMNModel, because Integer.parseInt
     * throws on null or non-hex input.
     */
    final boolean isSupportedModel()
    {
        int modelId;
        int count;
        // Reverses the hex formatting from parse, e.g. "0090" becomes 144, which is in
        // excludedModelIds and so yields false; any ID not in the list yields true.
        modelId = Integer.parseInt(ISMNModel, 16);
        count = excludedModelIds.length;
        for(int i = 0; i < count; i++)
            if(excludedModelIds[i] == modelId)
                return false;

        return true;
    }
    
    public String getBatteryLevel()
    {
        return batteryLevel;
    }
   
    /**
     * Delegates to TNTUnit with the whole unit bitmask rather than a single flag.
     */
    public String getBatteryLevelUnit()
    {
        return TNTUnit.getRatioUnit(unit);
    }
   
    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }
   
    public int getCountry()
    {
        return country;
    }
    
    public int getElectrodeNumberType()
    {
        return electrodeNumberType;
    }
   
    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }
   
    public String getISMNModel()
    {
        return ISMNModel;
    }
   
    public String getISMNVendor()
    {
        return ISMNVendor;
    }
   
    public String getMYHSerialNumber()
    {       
        return MYHSerialNumber;
    }
   
    public int getMaxPersonMemory()
    {
        return maxPersonMemory;
    }
   
    public String getMeasurementTimeout()
    {
        return measurementTimeout;
    }
   
    /**
     * Constant unit paired with getMeasurementTimeout, whose text parse derives by dividing tenths
     * by ten.
     */
    public String getMeasurementTimeoutUnit()
    {
        return "sec";
    }
   
    public String getModelName()
    {
        return modelName;
    }
   
    public int getNicknameAvailableLength()
    {
        return nicknameAvailableLength;
    }
   
    public String getSoftwareVersion()
    {
        return softwareVersion;
    }
    
    public int getTotalMeasurementCount()
    {
        return totalMeasurementCount;
    }
   
    public int getUnit()
    {
        return unit;
    }
    
    public boolean isActiveHabitVisible()
    {
        return activeHabitVisible;
    }
    
    public boolean isEpPulseSettingAvailable()
    {
        return epPulseSettingAvailable;
    }
    
    public void setActiveHabitVisible(boolean activeHabitVisible)
    {
        this.activeHabitVisible = activeHabitVisible;
    }
        
    public void setBatteryLevel(String s)
    {
        batteryLevel = s;
    }
    
    public void setBluetoothAddress(String s)
    {
        bluetoothAddress = s;
    }
    
    public void setCountry(int i)
    {
        country = i;
    }
    
    public void setElectrodeNumberType(int i)
    {
        electrodeNumberType = i;
    }
    
    public void setEpPulseSettingAvailable(boolean epPulseSettingAvailable)
    {
        this.epPulseSettingAvailable = epPulseSettingAvailable;
    }
    
    public void setFirmwareVersion(String s)
    {
        firmwareVersion = s;
    }
   
    /**
     * Must stay hex text for isSupportedModel to parse it.
     */
    public void setISMNModel(String s)
    {
        ISMNModel = s;
    }
    
    public void setISMNVendor(String s)
    {
        ISMNVendor = s;
    }
   
    public void setMYHSerialNumber(String s)
    {
        MYHSerialNumber = s;
    }
    
    public void setMaxPersonMemory(int i)
    {
        maxPersonMemory = i;
    }
   
    public void setMeasurementTimeout(String s)
    {
        measurementTimeout = s;
    }
   
    public void setModelName(String s)
    {
        modelName = s;
    }
    
    public void setNicknameAvailableLength(int i)
    {
        // Negative lengths are clamped to 0, and other values are stored unchanged.
        if(i < 0)
            i = 0;
        nicknameAvailableLength = i;
    }
    
    public void setSoftwareVersion(String s)
    {
        softwareVersion = s;
    }
    
    public void setTotalMeasurementCount(int i)
    {
        totalMeasurementCount = i;
    }
   
    public void setUnit(int i)
    {
        // Replaces the whole bitmask that lowestUnitFlag and getBatteryLevelUnit read.
        unit = i;
    }
}
