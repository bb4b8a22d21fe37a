/*
 * Appends fixed 12-byte records, an 8-byte timestamp followed by a 4-byte packed value, to a
 * binary ring-buffer file whose first int holds the next write offset. initialize must run first;
 * until then logPath is null, and the first write disables logging. Each static log method packs a
 * type code into bits 24-31 and its fields into the lower bits through encodeValue, then calls
 * writeRecord on the single instance. Any I/O failure sets disabled, which stops all further
 * writes for the life of the process.
 */
package app.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.welrirel.android.systemwrapper.DurableFileHelper;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

public class EmopaLogFile {

    /**
     * The instance is created eagerly, but it holds no path or context until initialize runs.
     */
    private static EmopaLogFile instance = new EmopaLogFile();

    /**
     * Once set, this flag is never cleared, so one failed open, read or close silences the log for
     * good.
     */
    private boolean disabled = false;

    private String logPath;

    /** 初期APIレベルが28以上の端末かどうか */
    private static final boolean isFirstApi28OrLater = checkFirstApi28();

    /**
     * Kept so getGroupId can look up the durable path again when permissions are applied.
     */
    private Context context;

    private EmopaLogFile() {
    }

    /**
     * ログを書き込むためのファイル保存先パスを取得する。 また、ログファイルが存在しない場合には新規作成し、
     * 存在する場合にはDurableアクセス権限を再設定する。
     */
    private void init(final Context context) {
        logPath = getLogPath(context);
        this.context = context;
        File file = new File(logPath);
        if (!file.exists()) {
            // A new file gets its header written.
            createLogFile();
        } else {
            // An existing file keeps its contents, so logging resumes from its stored write
            // offset; only its permissions are reapplied.
            setFilePermissions(logPath);
        }
    }

    /**
     * 値を精度で割り、指定ビット幅に収まるように符号化する。
     * 負の値はビット幅の最大値となる。
     */
    private static int encodeValue(final double input,
            final int valueBitSize, final int precision) {
        // bitMax is the all-ones value of the field, for example 15 for 4 bits. It is reserved as
        // the marker for negative input.
        int bitMax = (1 << valueBitSize) - 1;
        if (input < 0) {
            return bitMax;
        }
        // This divides and then truncates toward zero. For example, accuracy 355.0 with precision
        // 10 becomes 35.
        int result = (int) (input / precision);
        // One-bit fields return the quotient without clamping, so only inputs of 0 or 1 stay
        // inside a single bit.
        if (valueBitSize <= 1) {
            return result;
        }
        int upperLimit = bitMax - 1;
        // Values at or above bitMax - 1 clamp there so they never collide with the negative
        // marker. For example, with 4 bits, 20 becomes 14 and -3 becomes 15.
        if (result >= upperLimit) {
            return upperLimit;
        }

        return result;
    }

    /**
     * ログファイルを新規作成する。
     */
    private void createLogFile() {
        if (disabled) {
            return;
        }
        RandomAccessFile accessFile = null;
        try {

            accessFile = new RandomAccessFile(logPath, "rw");
            setFilePermissions(logPath);
            // The header is two ints. Offset 0 holds the write pointer, initially 0, which
            // writeRecord resets to 8. Offset 4 holds 1. Records begin at byte 8.
            accessFile.seek(0);
            accessFile.writeInt(0);
            accessFile.writeInt(1);
        } catch (FileNotFoundException e) {
            DebugLog.logError("DLOG",
                    "Log data file open error.");
            disabled = true;
        } catch (IOException e) {
            DebugLog.logError("DLOG",
                    "Log data file read error.");
            disabled = true;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    DebugLog.logError("DLOG",
                            "Log data file close error.");
                    disabled = true;
                }
            }
        }
    }

    /**
     * Durableにアクセス可能なグループIDを返す。
     */
    private int getGroupId() {
        if (DurableFileHelper.getDurableFilePath(context) != null) {
            // A durable path gives one of two fixed group IDs, chosen by the device's first API
            // level.
            return isFirstApi28OrLater ? 5910 : 4910;
        } else {
            // -1 tells setFilePermissions to skip the permission change entirely.
            return -1;
        }
    }

    /**
     * ログファイルのパスを取得する。
     */
    public static String getLogPath(final Context context) {
        String durablePath = DurableFileHelper.getDurableFilePath(context);
        if (durablePath != null) {
            // This is the same durable path whose presence makes getGroupId return a usable group.
            return durablePath;
        } else {
            // 「files」ディレクトリの親ディレクトリに保存する
            return context.getFilesDir()
                    + "/../EmopaLog.dat";
        }
    }

    /**
     * ログファイルを初期化する。
     */
    public synchronized static void initialize(final Context context) {
        instance.init(context);
    }

    private static boolean checkFirstApi28() {
        try {
            // An empty or non-numeric property throws NumberFormatException and falls through to
            // false.
            int firstApiLevel = Integer.parseInt(SystemPropertyReader.getString("ro.product.first_api_level"));
            // Build.VERSION_CODES.P is API level 28.
            if (firstApiLevel >= Build.VERSION_CODES.P) {
                return true;
            }
        } catch (NumberFormatException ignored) {
        }

        return false;
    }

    private void setFilePermissions(String path) {
        int durableGroupId = getGroupId();
        if (durableGroupId < 0) {
            return;
        }

        try {
            // android.os.FileUtils is reached through reflection, so the call compiles without
            // that class being part of the public SDK.
            Class<?> c = Class.forName("android.os.FileUtils");
            Method setPermissions = c.getMethod("setPermissions", new Class[]{
                    String.class, int.class, int.class, int.class
            });
            // The mode is octal 0664, which is read-write for owner and group and read-only for
            // others. The -1 owner leaves the owner unchanged, as with POSIX chown, and only the
            // group is set. A return of 0 means success.
            int ret = (Integer) setPermissions.invoke(null, path, 0664, -1,
                    durableGroupId);
            if (ret == 0) {
                return;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Failure is fatal only while DebugLog is enabled; otherwise it is ignored after the stack
        // traces are printed.
        if (DebugLog.isEnabled()) {
            throw new InternalError("Fail to change the permission of durable file!");
        }
    }

    /**
     * 4 ビットの値を2つ記録します。
     */
    public static void logTwoValues(final int a, final int b) {
        // Type 7, with a in bits 20-23 and b in bits 16-19. For example, a=3 and b=20 give
        // 0x07000000 + 0x00300000 + 0x000E0000 = 0x073E0000.
        int data = (7 << 24)
                + (encodeValue(a, 4, 1) << 20)
                + (encodeValue(b, 4, 1) << 16);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 4 ビットの値を1つ記録します。
     */
    public static void logOneValue(final int value) {
        // Type 6, with the value in bits 20-23 and the low 20 bits zero.
        int data = (6 << 24)
                + (encodeValue(value, 4, 1) << 20);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 位置情報を記録します。
     */
    public static void logNetworkFix(final String provider,
            final float accuracy, final double latitude,
            final double longitude) {

        int locatopProvider;
        // The provider becomes a code: network is 1, GPS is 2, and anything else, including null,
        // is 0.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            locatopProvider = 1;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            locatopProvider = 2;
        } else {
            locatopProvider = 0;
        }
        // Type 1. The provider goes in bits 22-23, accuracy/10 in bits 15-21, latitude/50 in bits
        // 8-14 and longitude/10 in bits 0-7. For example, accuracy 25.0 stores 2 and longitude
        // 139.7 stores 13, while a negative latitude stores 127.
        int data = (1 << 24)
                + (encodeValue(locatopProvider, 2, 1) << 22)
                + (encodeValue(accuracy, 7, 10) << 15)
                + (encodeValue(latitude, 7, 50) << 8)
                + encodeValue(longitude, 8, 10);
        instance.writeRecord(System.currentTimeMillis(), data);

    }

    /**
     * 位置プロバイダの状態を記録します。
     */
    public static void logProviderStatus(final String provider,
            final int providerStatus) {
        int sensorProvider;
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            sensorProvider = 1;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            sensorProvider = 2;
        } else {
            sensorProvider = 0;
        }
        // Type 10, with the provider code in bits 20-23 and the status in bits 16-19.
        int data = (10 << 24)
                +
        (encodeValue(sensorProvider, 4, 1) << 20)
                + (encodeValue(providerStatus, 4, 1) << 16);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * マーカーを記録します。
     */
    public static void logMarker() {
        // Type 5, with no payload; only the timestamp carries information.
        int data = 5 << 24;
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 24 ビットの値を記録します。
     */
    public static void logCount24(final int count) {
        // Type 12, with the count in bits 0-23. Counts clamp at 16777214, and any negative count
        // stores 16777215.
        int data = (12 << 24)
                + encodeValue(count, 24, 1);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 6 ビットの値を記録します。
     */
    public static void logStep(final int count) {
        // Type 11, with a 6-bit value in bits 18-23 that clamps at 62, while negatives store 63.
        int data = (11 << 24)
                + (encodeValue(count, 6, 1) << 18);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 1 ビット、16 ビット、4 ビットの値を記録します。
     */
    public static void logThreeValues(final int isPluggedByCable,
            final int isExternalBusy, final int batteryLevelPercent) {

        // Type 8. Bit 23 holds the one-bit field, bits 7-22 the 16-bit field and bits 3-6 the
        // 4-bit field, with bits 0-2 zero. A battery level of 14 or more is stored as 14.
        int data = (8 << 24)
                + (encodeValue(isPluggedByCable, 1, 1) << 23)
                + (encodeValue(isExternalBusy, 16, 1) << 7)
                + (encodeValue(batteryLevelPercent, 4, 1) << 3);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 4 ビット、7 ビット、13 ビットの値を記録します。
     */
    public static void logFourFields(final int connectionState,
            final int sizeSSID, final int rssi) {
        // Type 2, with bits 20-23, 13-19 and 0-12. Any negative rssi stores 8191.
        int data = (2 << 24)
                + (encodeValue(connectionState, 4, 1) << 20)
                + (encodeValue(sizeSSID, 7, 1) << 13)
                + encodeValue(rssi, 13, 1);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * logFourFields(0, 0, 0) を記録します。
     */
    public static void logEmpty() {
        // This produces the bare type-2 word 0x02000000.
        logFourFields(0, 0, 0);
    }

    /**
     * 6 ビットの値 A を記録します。
     */
    public static void logSmall(final int value) {
        // This shares type 3 with logFourBytes, so its record reads like logFourBytes with b, c
        // and d all zero.
        int data = (3 << 24)
                + (encodeValue(value, 6, 1) << 18);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * 6 ビットの値 A、B、C、D を記録します。
     */
    public static void logFourBytes(final int a, final int b, final int c,
            final int d) {
        // Type 3, with four 6-bit fields at bits 18, 12, 6 and 0. Each field clamps at 62, and a
        // negative value stores 63.
        int data = (3 << 24)
                + (encodeValue(a, 6, 1) << 18)
                + (encodeValue(b, 6, 1) << 12)
                + (encodeValue(c, 6, 1) << 6)
                + encodeValue(d, 6, 1);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * イベント情報を記録します。
     */
    public static void logEvent(final int eventCause, final int message,
            final int fileName, final double latitude) {
        // Type 4. eventCause goes in bits 20-23, message in bits 16-19, fileName/10 in bits 12-15
        // and latitude/10 in bits 0-11. For example, fileName 57 stores 5.
        int data = (4 << 24)
                + (encodeValue(eventCause, 4, 1) << 20)
                + (encodeValue(message, 4, 1) << 16)
                + (encodeValue(fileName, 4, 10) << 12)
                + encodeValue(latitude, 12, 10);
        instance.writeRecord(System.currentTimeMillis(), data);
    }

    /**
     * ログを1エントリー分書き込む
     *
     * @param eventTime
     *            イベント発生時刻
     * @param data
     *            　イベント種別ごとのフォーマットに対応した4バイトのバイナリデータ
     */
    protected synchronized void writeRecord(final long eventTime, final int data) {
        if (disabled) {
            return;
        }

        if (logPath == null) {
            DebugLog.logError("DLOG",
                    "Log file path is null");
            disabled = true;
            return;
        }
        RandomAccessFile accessFile = null;
        try {
            // The file is reopened on every write. If it is shorter than 4 bytes, readInt throws
            // EOFException, which is caught as an IOException and disables logging.
            accessFile = new RandomAccessFile(logPath, "rw");
            accessFile.seek(0);
            int logPoint = accessFile.readInt();
            // An out-of-range pointer, such as the 0 written by createLogFile, restarts writing at
            // the first record slot, byte 8.
            if (logPoint < 8 || logPoint >= 46208) {
                logPoint = 8;
            }
            accessFile.seek(logPoint);
            // RandomAccessFile writes big-endian, so the slot holds 8 bytes of time followed by 4
            // bytes of data.
            accessFile.writeLong(eventTime);
            accessFile.writeInt(data);
            // The record is written before the pointer moves. If a write fails between the two,
            // the next call overwrites the same slot.
            accessFile.seek(0);
            // Slots run from 8 to 46196, which gives (46208 - 8) / 12 = 3850 records. After the
            // slot at 46196, 46196 + 12 is not below 46208, so the pointer wraps to 8 and the
            // oldest record is overwritten.
            if (logPoint + 12 < 46208) {
                logPoint += 12;
            } else {
                logPoint = 8;
            }
            accessFile.writeInt(logPoint);
        } catch (FileNotFoundException e) {
            DebugLog.logError("DLOG",
                    "Log data file open error.");
            disabled = true;
        } catch (IOException e) {
            DebugLog.logError("DLOG",
                    "Log data file read error.");
            e.printStackTrace();
            disabled = true;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    DebugLog.logError("DLOG",
                            "Log data file close error.");
                    disabled = true;
                }
            }
        }
    }
}
