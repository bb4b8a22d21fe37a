package app.upload;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields sent ahead of an uploaded archive (file name, folder, password, application ...), in
 * the order they are added, after the device's IMEI and phone number.
 */
class UploadHeader {
    private final Map<String, String> fields = new LinkedHashMap<>();

    UploadHeader(Context context, String imei, String telNum) {
        addField("Imei", imei);
        addField("TelNum", telNum);
    }

    void addField(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    Map<String, String> getFields() {
        return fields;
    }
}
