/*
 * Builds JSON reports with Android's JsonWriter and posts them to a collector service on
 * background threads. sendInsight turns device, user and measurement information into one payload.
 * sendErrorLog turns a CommunicationLog's call history and packet exchange into another. Both
 * builders write a top-level array with one object, use writeAppInfo and writeDeviceInfo for
 * one-object sections, and return null if the writer fails. They then hand the text to postAsync
 * with a path appended by collectorUrl. writeStringField and writeListField emit small objects of
 * optional tag t, unit u and value v.
 */
package jp.co.synonor.comm.ble;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.JsonWriter;

import jp.co.synonor.comm.ble.logging.Logger2;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

final class TNTInsightClient {

    /**
     * Shared by history and message entries of error logs; unlike formatTimestamp it keeps
     * milliseconds and puts a space between date and time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmssSSS");

    /**
     * Renders local time as fourteen digits: year, then month, day, hour, minute and second; month
     * gets +1 because Calendar counts months from 0.
     */
    private static String formatTimestamp(Date timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        return String.format("%d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * Returns the insight JSON text, or null if the writer throws IOException; the writer is
     * closed on every path.
     */
    private static String buildInsightJson(Context context, UUID sessionUuid, UUID userResponseUuid, TNTDeviceInformation devInfo, TNTUserInformation userInfo, TNTMeasurementInformation measInfo) {
        StringWriter sw;
        Object obj;
        JsonWriter jw;

        sw = new StringWriter();
        jw = new JsonWriter(sw);
        jw.setIndent("    ");
        obj = null;
        try {
            // The whole document is an array holding a single object.
            JsonWriter temp = jw.beginArray();
            temp.beginObject();

            obj = temp.name("appInfo");
            writeAppInfo(context, sessionUuid, userResponseUuid, ((JsonWriter) (obj)));

            obj = temp.name("deviceInfo");
            // jw and temp are the same writer, because JsonWriter's begin and name calls return
            // it, so mixing them shares one nesting state.
            writeDeviceInfo(jw, devInfo);

            temp.name("userInfo");
            temp = jw.beginArray();
            temp = temp.beginObject();

            // Without user information, the userInfo entry is an empty object inside its array.
            if (userInfo != null) {
                temp.name("nickname").value(userInfo.getNickname());
                Calendar dob = Calendar.getInstance();
                dob.setTime(userInfo.getDateOfBirth());
                // Birth date as eight digits: year, month and day.
                temp.name("dob").value(String.format("%d%02d%02d", dob.get(Calendar.YEAR), dob.get(Calendar.MONTH) + 1, dob.get(Calendar.DATE)));
                temp.name("gender").value((new StringBuilder()).append("").append(userInfo.getGender()).toString());
                temp.name("figure").value((new StringBuilder()).append("").append(userInfo.getFigure()).toString());

                // Height and tare appear only when non-empty, each as a {u, v} object with no t
                // key because the tag passed is null.
                if (!TextUtils.isEmpty(userInfo.getHeight())) {
                    temp.name("height");
                    writeStringField(null, userInfo.getHeightUnit(), userInfo.getHeight(), temp);
                }

                if (!TextUtils.isEmpty(userInfo.getTare())) {
                    temp.name("tare");
                    writeStringField(null, userInfo.getTareUnit(), userInfo.getTare(), temp);
                }

                temp.name("stepsLevel").value((new StringBuilder()).append("").append(userInfo.getStepsDistinctionLevel()).toString());
                temp.name("area").value((new StringBuilder()).append("").append(userInfo.getArea()).toString());
            }

            temp.endObject();
            jw.endArray();

            temp.name("measData");
            temp = jw.beginArray();
            temp.beginObject();
            // -1 when no device information is present, which falls to the default branch and
            // writes null data.
            int deviceCode = devInfo != null ? devInfo.getDeviceCode() : -1;
            
            if (measInfo != null) {
                temp.name("date").value(formatTimestamp(measInfo.getDate()));
                temp.name("data");
                // The data layout depends on the device type.
                switch (deviceCode) {
                // Codes 0 and 1 pick the two TNTMeasurementInformation writers; any other code
                // writes JSON null.
                case 0:
                    measInfo.writeData(temp);
                    break;
                case 1:
                    measInfo.writeAlternateData(temp);
                    break;
                default:
                    temp.nullValue();
                    break;
                }
            } else {
                // Without measurement information, only an empty date is written and no data key
                // appears.
                temp.name("date").value("");
            }

            // Closes the measData object and array, then the root object and array; this order
            // must mirror the begin calls above.
            temp.endObject();
            temp.endArray();

            temp.endObject();
            temp.endArray();

        } catch (IOException ex) {
            return null;
        } finally {
            try {
                jw.close();
            } catch (IOException localIOException2) {
            }
        }
        obj = sw.toString();       
        return ((String) (obj));
    }

    private static void writeAppInfo(Context context, UUID sessionUuid, UUID userResponseUuid, JsonWriter jw) throws IOException {
    
        // Writes the value as an array holding one object, so the caller must have just written
        // the name.
        jw = jw.beginArray();
        jw.beginObject();

        String packageName = context.getPackageName();
        jw.name("appid").value(packageName);
        String appRev;
        // Any failure looking up the package version leaves appRev as an empty string instead of
        // aborting the report.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            appRev = pi.versionName;
        } catch (Exception e) {
            appRev = "";
        }
        jw.name("appRev").value(appRev);

        jw.name("uuid").value((new StringBuilder()).append("").append(sessionUuid).toString());
        jw.name("userResponseUuid").value((new StringBuilder()).append("").append(userResponseUuid).toString());
        jw.name("accessDate").value(formatTimestamp(new Date()));
        jw.name("jsonRev").value("1.4.0");
        jw.name("libRev").value("2.5.4.1");
        jw.name("osRev").value(android.os.Build.VERSION.RELEASE);
        jw.name("device").value(android.os.Build.MODEL);
        TimeZone tz = TimeZone.getDefault();
        jw.name("timezone").value(tz.getID());
        // Offset from UTC in seconds at the current instant, so daylight saving is included; e.g.
        // a +9 hour zone gives "32400".
        int timeDiff = tz.getOffset(System.currentTimeMillis()) / 1000;
        jw.name("timeDiff").value((new StringBuilder()).append("").append(timeDiff).toString());
        jw.name("osCategory").value("1");

        jw.endObject();
        jw.endArray();
    }

    /**
     * Writes category, appInfo and deviceInfo, then optional history, messages and lastError;
     * returns null on IOException and always closes the writer.
     */
    static String buildErrorLogJson(Context context, CommunicationLog log) {
        StringWriter sw;
        JsonWriter jw;

        sw = new StringWriter();
        jw = new JsonWriter(sw);
        jw.setIndent("    ");
        try {
            JsonWriter ret = jw.beginArray();
            ret.beginObject();
            ret.name("category").value("error_info");
            ret.name("appInfo");
            writeAppInfo(context, log.getSessionUuid(), log.getUserResponseUuid(), ret);
            ret.name("deviceInfo");
            writeDeviceInfo(jw, log.getDeviceInfo());

            // History is omitted entirely, not written empty, when the log has no entries;
            // messages follow the same rule for packets.
            if (log.getEntryCount() > 0) {
                ret.name("history");
                ret = ret.beginArray();

                Calendar cal = Calendar.getInstance();

                for (int i = 0; i < log.getEntryCount(); i++) {
                    LogEntry e = log.getEntry(i);
                    cal.setTimeInMillis(e.getTimestamp());
                    JsonWriter sub = ret.beginObject();
                    sub.name("date").value(dateFormat.format(cal.getTime()));
                    sub.name("apiName").value(e.getLabel());
                    sub.name("callback").value(e.getRequest());
                    sub.name("result").value(e.getResult());
                    sub.endObject();
                }
                ret.endArray();
            }

            if (log.getPacketCount() > 0) {
                ret.name("messages");
                ret = ret.beginArray();
                Calendar cal = Calendar.getInstance();

                for (int i = 0; i < log.getPacketCount(); i++) {
                    LogPacket p = log.getPacket(i);
                    cal.setTimeInMillis(p.getTimestamp());
                    JsonWriter sub = ret.beginObject();
                    sub.name("date").value(dateFormat.format(cal.getTime()));
                    // Type and status are written as 0x plus four uppercase hex digits, e.g. 5
                    // becomes "0x0005".
                    sub.name("reqNo").value(String.format("0x%04X", new Object[] {p.getType()}));
                    // Payload bytes become text through Logger2.formatBytes with its flag false.
                    sub.name("reqData").value(Logger2.formatBytes(p.getRequest(), false));
                    sub.name("respNo").value(String.format("0x%04X", new Object[] {p.getStatus()}));
                    sub.name("respData").value(Logger2.formatBytes(p.getResponse(), false));
                    sub.endObject();
                }
                ret.endArray();
            }
            // lastError is written only when the log has status text.
            if (log.getStatusText() != null) {
                ret.name("lastError").value(log.getStatusText());
            }
            ret.endObject();
            ret.endArray();
        } catch (IOException ex) {
            return null;
        } finally {
            try {
                jw.close();
            } catch (Exception ignore) {
            }
        }
        return sw.toString();
    }

    public static void sendInsight(Context context, UUID sessionUuid, UUID userResponseUuid, TNTDeviceInformation devInfo, TNTUserInformation userInfo, TNTMeasurementInformation measInfo) {
        // The payload is built synchronously on the caller's thread; only the upload runs in the
        // background.
        String s = buildInsightJson(context, sessionUuid, userResponseUuid, devInfo, userInfo, measInfo);
        String url = collectorUrl("/receive/");

        postAsync(url, s);
    }

    static void sendErrorLog(Context context, CommunicationLog log) {
        // A missing log or one for a new session is logged, and nothing is sent.
        if (log == null || log.isNewSession()) {
            Logger2.log("operation log is empty");
            return;
        }

        String s = buildErrorLogJson(context, log);
        String url = collectorUrl("/receive_ble_lib_err/prg/");

        postAsync(url, s);
    }

    private static void writeDeviceInfo(JsonWriter jw, TNTDeviceInformation devInfo) throws IOException {
        jw = jw.beginArray();
        JsonWriter wtr = jw.beginObject();

        // With no device information, the section is an empty object inside its array.
        if (devInfo != null) {
            // ismn is the vendor and model hex joined, e.g. "0110" and "0090" give "01100090".
            wtr.name("ismn").value((new StringBuilder()).append(devInfo.getISMNVendor()).append(devInfo.getISMNModel()).toString());
            wtr.name("myhNo").value(devInfo.getMYHSerialNumber());
            wtr.name("bdAdr").value(devInfo.getBluetoothAddress());
            wtr.name("softRev").value(devInfo.getSoftwareVersion());
            wtr.name("firmRev").value(devInfo.getFirmwareVersion());
            wtr.name("country").value((new StringBuilder()).append("").append(devInfo.getCountry()).toString());
            wtr.name("totalMeasurementCount").value((new StringBuilder()).append("").append(devInfo.getTotalMeasurementCount()).toString());
            wtr.name("batteryLevel").value(devInfo.getBatteryLevel());
        }

        wtr.endObject();
        jw.endArray();
    }

    /**
     * The collector's address; the system property ble.collector.url points it at another host,
     * such as the replacement in stubs/collector on this machine.
     */
    static String collectorUrl(String path) {
        // The path is appended with no separator, so callers pass it with a leading slash.
        return System.getProperty("ble.collector.url", "https://collector.example") + path;
    }

    /**
     * Starts a new thread for each call and returns at once; the caller receives no result or
     * error from the upload.
     */
    private static void postAsync(String url, String json) {
        PostRequestTask task = new PostRequestTask(json, url);
        Thread thread = new Thread(task);
        thread.start();
    }

    static void writeStringField(String tag, String unit, String value, JsonWriter jw) throws IOException {
        // Writes nothing when value is null; otherwise it writes an object with t only for a
        // non-null tag, plus u and v.
        if (value != null) {
            jw = jw.beginObject();
            if (tag != null) {
                jw.name("t").value(tag);
            }
            jw.name("u").value(unit);
            jw.name("v").value(value);
            jw.endObject();
        }
    }

    static void writeListField(String tag, String unit, List values, JsonWriter jw) throws IOException {
        // Writes nothing for a null or empty list; otherwise it writes t, u and v, where v is an
        // array of the elements cast to String.
        if (values != null && values.size() > 0) {
            jw = jw.beginObject();
            jw.name("t").value(tag);
            jw.name("u").value(unit);
            jw.name("v");
            jw = jw.beginArray();
            String s;
            

            // The update clause writes each element after the body fetches it, so elements are
            // emitted in iteration order.
            for (Iterator iterator = values.iterator(); iterator.hasNext(); jw.value(s)) {
                s = (String) iterator.next();
            }

            jw.endArray();
            jw.endObject();
        }
    }

    public interface OnInfoSentListener {
    	
        void onInfoSent(int result);
    }
}
