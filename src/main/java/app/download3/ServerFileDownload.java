/*
 * Sends a JSON request with the app version code, character, scenario and advertising ID, and
 * keeps the key of the download result. setCharacter and setScenario must be called before
 * doDownload; until both are set, buildRequestJson returns an empty string and the download fails
 * without contacting the server. getResult exposes the key afterwards and stays null when nothing
 * was received.
 */
package app.download3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.advertising.AdvertisingId;
import app.device2.AccessLog;
import app.device2.Logger2;
import app.download.DownloadClient;
import app.download2.ContentDownloadJob;

public class ServerFileDownload extends ContentDownloadJob {
    private final Context context;
    private String character;
    /**
     * -1 is the "not set" marker checked in buildRequestJson.
     */
    private int scenario;
    private String result;

    public ServerFileDownload(Context c, ContentsCallback callback) {
        super(callback);
        this.context = c;
        this.result = null;
        this.character = null;
        this.scenario = -1;
    }

    private String buildRequestJson() {
        // The empty string is the failure signal that doDownload tests for.
        if (character == null || scenario == -1)
            return "";

        int appVersion;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getApplicationInfo().packageName, 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to version 1 when the package cannot be looked up, and the request is
            // still built.
            appVersion = 1;
        }

        JSONObject root = new JSONObject();
        try {
            root.put("app_version", appVersion);
            root.put("character", character);
            root.put("scenario", scenario);
            root.put("token", AdvertisingId.getAdvertisingId(context));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return root.toString();
    }

    @Override
    public String getName() {
        return "ServerFile";
    }

    @Override
    protected boolean doDownload() {
        String request = buildRequestJson();
        if (request.isEmpty()) {
            Logger2.debug(getName(),
                          "DataDownload#getList() failed! : parameter is empty.");
            return false;
        }

        Logger2.debug(getName(), "DataDownload#getList() : " + request);

        // 送信データをログに出す
        AccessLog.logEvent(context, getName(), request);
        // Only the key of the download result is kept; a null key makes the job report failure.
        result = new DownloadClient(context).download(request).getKey();
        return result != null;
    }

    public String getResult() {
        return this.result;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setScenario(int scenario) {
        this.scenario = scenario;
    }
}
