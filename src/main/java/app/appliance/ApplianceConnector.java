/*
 * Sends requests to the appliance-link server. Each public request method checks its link token,
 * builds a JSON body and hands it to a ServerAccessHelper, whose reply goes to the matching
 * handle…Response method. Progress reaches RequestCallback as onRequestStarted and then
 * onRequestResult: 0 for success, -1 for rejected input, -2 for no network and -99 for an error
 * code or an unexpected reply. An ApplianceListener callback also receives parsed Appliance2
 * lists. sendText instead blocks, retries and returns a session id, and the latest status list
 * sits in a static field shared by all instances.
 */
package app.appliance;

import app.download2.ServerAccessHelper;

import app.device2.Logger2;

import app.util.DateUtils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/*
 * 家電連携APIとの通信を行うコネクタ
 *
 */
public class ApplianceConnector {

  private Context context;
  /**
   * Called unconditionally by every asynchronous request, so it must not be null.
   */
  private RequestCallback callback;
  /**
   * The same object as callback when it implements ApplianceListener; otherwise null, and list
   * results then arrive only as result codes.
   */
  private ApplianceListener listener = null;
  /**
   * Static, so all instances share the last status list stored by handleGetInfoResponse. It starts
   * empty and the same reference is passed to listeners.
   */
  private static List publicList = new ArrayList();

  /**
   * Handles one sendText attempt: it records the session id on success, broadcasts link-token
   * problems locally, then releases the latch the sending thread waits on.
   */
  private class SyncResponseHandler implements ServerAccessHelper.ResultCallback {
    private CountDownLatch latch;
    /**
     * Stays -1 unless the reply is a success. The latch countdown happens-before await returns, so
     * sendText sees these writes.
     */
    private int resultCode = -1;
    private String sessionId;

    SyncResponseHandler(CountDownLatch aLatch) {
      latch = aLatch;
    }

    @Override
    public void onResult(String aResult) {
      Logger2.debug("CocoroHomeConnector", "onResult:" + aResult);

      try {
        JSONObject jsonObj = new JSONObject(aResult);
        String retStr = jsonObj.getString("resultCode");

        if (retStr.equals("E0000000")) {
          sessionId = jsonObj.getString("sessionId");
          resultCode = 0;
        } else if (retStr.startsWith("E0031")) {
          // リンクトークン無効または有効期限切れをブロードキャストで通知する。
          Intent intent = new Intent();
          // Codes starting with E0031 are broadcast locally: a final digit 2 sends
          // disable_link_token, 1 sends expired_link_token, and any other ending sends nothing.
          // resultCode stays -1, so sendText tries again.
          intent.setAction("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME");
          if (retStr.endsWith("2")) {
            intent.putExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS",
                "disable_link_token");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          } else if (retStr.endsWith("1")) {
            intent.putExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS",
                "expired_link_token");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          }
        } else {
          Logger2.error("CocoroHomeConnector", "return error:" + retStr);
        }
      } catch (JSONException e) {
        Logger2.error("CocoroHomeConnector", "json parse error");
      }

      // Also reached after a JSON error, so the waiting sendText call resumes and counts the
      // attempt as failed.
      latch.countDown();
    }
  }

  /**
   * Names the request in callbacks, and toString gives its API name. This class reports only
   * GETAPPLIANCE, GETAPPLIANCEINFO, SENDEVENT and SENDFEEDBACK.
   */
  public enum ApiRequest {
    CONNECT("connect"),
    DISCONNECT("disconnect"),
    SENDEVENT("send_event"),
    SENDTEXT("send_text"),
    SENDFEEDBACK("send_feedback"),
    GETAPPLIANCE("get_appliance"),
    GETAPPLIANCEINFO("get_appliance_info"),
    UPDATECOCOROHOMESATUS("update_cocorohome_status");

    private String apiName;

    ApiRequest(String aApiName) {
      this.apiName = aApiName;
    }

    @Override
    public String toString() {
      return apiName;
    }
  }

  /**
   * 機器リストの取得結果を通知するためのListener
   */
  public interface ApplianceListener extends RequestCallback {

    /**
     * result uses the same codes as onRequestResult. The list is freshly parsed for the appliance
     * list, and is the shared cached list for status requests.
     */
    public void onAppliancesLoaded(int result, List appliances);
  }

  /**
   * リクエストの開始と結果を通知するCallback
   */
  public interface RequestCallback {

    public void onRequestStarted(ApiRequest request);

    public void onRequestResult(ApiRequest request, int result);
  }

  public ApplianceConnector(Context aContext, RequestCallback aCallback) {
    context = aContext;
    callback = aCallback;
    // Lets one object serve as both the progress callback and the list listener.
    if (aCallback instanceof ApplianceListener) {
      listener = (ApplianceListener) aCallback;
    }
  }

  /**
   * 機器の状態情報リストをパースする
   */
  private static List parseApplianceInfoList(JSONArray aResponse) {

    // Entries with a missing key, a wrong type or failed decoding are logged and skipped, so the
    // list can be shorter than the array, and an empty array gives an empty list. Name, place and
    // status are URL-decoded as UTF-8, and lastUpdate is converted by DateUtils.parseTime.
    ArrayList result = new ArrayList();

    for (int i = 0; i < aResponse.length(); ++i) {
      try {
        JSONObject jsonObj = aResponse.getJSONObject(i);

        String name = URLDecoder.decode(jsonObj.getString("name"), "UTF-8");
        String place = URLDecoder.decode(jsonObj.getString("place"), "UTF-8");
        String objectId = jsonObj.getString("objectId");
        int deviceId = jsonObj.getInt("deviceId");
        String eventStatus = URLDecoder.decode(jsonObj.getString("status"), "UTF-8");
        long lastUpdate = DateUtils.parseTime(jsonObj.getString("lastUpdate"));
        Appliance2 tmp = new Appliance2(objectId, name, place, deviceId, eventStatus, lastUpdate);
        result.add(tmp);
      } catch (JSONException e) {
        Logger2.error("CocoroHomeConnector", "getApplianceList:Json parse error");
      } catch (UnsupportedEncodingException e) {
        Logger2.error("CocoroHomeConnector", "getApplianceList:Json parse error");
      }
    }

    return result;
  }

  /**
   * Reads entries keyed by snake-case object_id. Only name and place are URL-decoded, while model
   * and protocol are kept as sent. Bad entries are skipped as in the status parser, and results
   * use the list constructor.
   */
  private static List parseApplianceList(JSONArray aResponse) {

    ArrayList result = new ArrayList();

    for (int i = 0; i < aResponse.length(); ++i) {
      try {
        JSONObject jsonObj = aResponse.getJSONObject(i);
        String objectId = jsonObj.getString("object_id");
        String name = URLDecoder.decode(jsonObj.getString("name"), "UTF-8");
        String model = jsonObj.getString("model");
        String place = URLDecoder.decode(jsonObj.getString("place"), "UTF-8");
        String protocol = jsonObj.getString("protocol");
        Appliance2 tmp = new Appliance2(objectId, name, model, place, protocol);
        result.add(tmp);

      } catch (JSONException e) {
        Logger2.error("CocoroHomeConnector", "getApplianceList:Json parse error");
      } catch (UnsupportedEncodingException e) {
        Logger2.error("CocoroHomeConnector", "getApplianceList:Json parse error");
      }
    }

    return result;
  }

  /**
   * 機器一覧取得APIを呼び出す
   */
  public void getAppliances(String linkToken) {
    Logger2.debug("CocoroHomeConnector", "getAppliances");

    // Started is reported before validation, so a rejected call still yields a started/result pair
    // with -1.
    callback.onRequestStarted(ApiRequest.GETAPPLIANCE);

    if (TextUtils.isEmpty(linkToken)) {
      callback.onRequestResult(ApiRequest.GETAPPLIANCE, -1);
      return;
    }

    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("linkToken", linkToken);
    } catch (JSONException e) {
      callback.onRequestResult(ApiRequest.GETAPPLIANCE, -1);
      return;
    }

    // There is no connectivity check here, unlike getApplianceInfo; the reply arrives later in
    // handleGetAppliancesResponse.
    ServerAccessHelper task = new ServerAccessHelper(context,
        "/epsv1/apicmlk/ch_appliances.php", jsonObj.toString(),
        response -> handleGetAppliancesResponse(response));
    task.start();
  }

  /**
   * 機器状態取得APIを呼び出す
   */
  public void getApplianceInfo(String linkToken) {
    Logger2.debug("CocoroHomeConnector", "getApplianceInfo");

    callback.onRequestStarted(ApiRequest.GETAPPLIANCEINFO);

    if (TextUtils.isEmpty(linkToken)) {
      callback.onRequestResult(ApiRequest.GETAPPLIANCEINFO, -1);
      return;
    }

    JSONObject jsonObj = new JSONObject();
    JSONObject targetJson = new JSONObject();
    try {
      jsonObj.put("linkToken", linkToken);
      // handleGetInfoResponse checks that the reply's info object repeats these same category and
      // info_type values.
      targetJson.put("category", "cocoroair");
      targetJson.put("info_type", "status");
      jsonObj.put("target", targetJson);
    } catch (JSONException e) {
      callback.onRequestResult(ApiRequest.GETAPPLIANCEINFO, -1);
      return;
    }

    // ネットワーク未接続時は -2 を通知する
    if (!isNetworkAvailable()) {
      callback.onRequestResult(ApiRequest.GETAPPLIANCEINFO, -2);

      // Offline, the listener gets -2 with the cached status list, which is empty if no status
      // reply has been parsed yet.
      if (listener != null) {
        listener.onAppliancesLoaded(-2, publicList);
      }
      return;
    }

    ServerAccessHelper task = new ServerAccessHelper(context, "/epsv1/apicmlk/ch_info.php",
        jsonObj.toString(), response -> handleGetInfoResponse(response));
    task.start();
  }

  /**
   * イベント送信APIを呼び出す
   */
  public void sendEvents(String linkToken, JSONArray array) {
    // array must be non-null, since it is logged before any check; it is sent unchanged under
    // "events".
    Logger2.debug("CocoroHomeConnector", "sendEvents:" + array.toString());

    callback.onRequestStarted(ApiRequest.SENDEVENT);

    if (TextUtils.isEmpty(linkToken)) {
      callback.onRequestResult(ApiRequest.SENDEVENT, -1);
      return;
    }

    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("linkToken", linkToken);
      jsonObj.put("events", array);
    } catch (JSONException e) {
      callback.onRequestResult(ApiRequest.SENDEVENT, -1);
      return;
    }

    ServerAccessHelper task = new ServerAccessHelper(context,
        "/epsv1/apicmlk/ch_raise_event.php", jsonObj.toString(),
        response -> handleSendEventsResponse(response));
    task.start();
  }

  /**
   * テキストを同期送信し、成功時はセッションIDを返す（最大3回試行）
   */
  public String sendText(String linkToken, String text, String accent){
    Logger2.debug("CocoroHomeConnector", "sendText");

    // Returns null without any callback. accent is optional and is added as textSyllabary only
    // when non-empty.
    if(TextUtils.isEmpty(linkToken) || TextUtils.isEmpty(text)) {
      return null;
    }

    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("linkToken", linkToken);
      jsonObj.put("text", text);
      if(!TextUtils.isEmpty(accent)) {
        jsonObj.put("textSyllabary", accent);
      }
    } catch (JSONException e) {
    }

    // The do-while with pre-decrement runs exactly three attempts: tryPost drops to 2, then 1,
    // then 0, which ends the loop.
    int tryPost = 3;
    do {
      // A CountDownLatch cannot be reset, so each attempt gets a new latch and handler.
      final CountDownLatch latch = new CountDownLatch(1);
      SyncResponseHandler handler = new SyncResponseHandler(latch);
      ServerAccessHelper task = new ServerAccessHelper(context,
          "/epsv1/apicmlk/ch_du_text.php", jsonObj.toString(), handler);
      task.start();

      try {
        // Blocks the calling thread until the handler counts down; an interrupt abandons the
        // remaining attempts and returns null.
        latch.await();
      } catch (InterruptedException e) {
        Logger2.error("CocoroHomeConnector", "InterruptedException");
        break;
      }

      if ( (handler.resultCode) == 0) {
        return handler.sessionId;
      }
    } while (--tryPost > 0);
    return null;
  }

  /**
   * フィードバック送信APIを呼び出す
   */
  public void sendFeedback(String linkToken, String sessionId, String result) {
    Logger2.debug("CocoroHomeConnector", "sendFeedback");

    callback.onRequestStarted(ApiRequest.SENDFEEDBACK);

    // All three values are required; if any is empty, -1 is reported and nothing is sent.
    if (TextUtils.isEmpty(linkToken) || TextUtils.isEmpty(sessionId)
        || TextUtils.isEmpty(result)) {
      callback.onRequestResult(ApiRequest.SENDFEEDBACK, -1);
      return;
    }

    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("linkToken", linkToken);
      jsonObj.put("sessionId", sessionId);
      jsonObj.put("result", result);
    } catch (JSONException e) {
    }

    ServerAccessHelper task = new ServerAccessHelper(context,
        "/epsv1/apicmlk/ch_dr_result.php", jsonObj.toString(),
        response -> handleSendFeedbackResponse(response));
    task.start();
  }

  /**
   * ネットワーク接続確認します
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // True only when an active network exists and reports itself connected; only getApplianceInfo
    // uses it.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * 機器リストを取得したレスポンス受信
   */
  private void handleGetAppliancesResponse(String response){
    Logger2.debug("CocoroHomeConnector", "API_GETAPPLIANCE:" + response);

    // Stays -99 unless the code is exactly E0000000 and data is an array. The listener is called
    // only on success, before onRequestResult.
    int result = -99;

    try{
      JSONObject jsonObj = new JSONObject(response);
      String retStr = jsonObj.getString("resultCode");
      if (!retStr.equals("E0000000")) {
        Logger2.error("CocoroHomeConnector", "API_GETAPPLIANCE:return error:" + retStr);
      } else {
        JSONArray response_data = jsonObj.getJSONArray("data");
        List list = parseApplianceList(response_data);

        if (listener != null) {
          listener.onAppliancesLoaded(0, list);
        }
        result = 0;
      }
    } catch (JSONException e) {
      Logger2.error("CocoroHomeConnector", "API_GETAPPLIANCE:json parse error");
    }
    callback.onRequestResult(ApiRequest.GETAPPLIANCE, result);
  }

  /**
   * 機器の状態を取得するAPIのレスポンス受信
   */
  private void handleGetInfoResponse(String response){
    Logger2.debug("CocoroHomeConnector", "API_GETINFO:" + response);

    int result = -99;

    try{
      JSONObject jsonObj = new JSONObject(response);
      String retStr = jsonObj.getString("resultCode");
      if (!retStr.equals("E0000000")) {
        Logger2.error("CocoroHomeConnector", "API_GETINFO:return error:" + retStr);
      } else {
        // 接続したAPIが収集対象の情報かを確認する
        JSONObject infoJson = jsonObj.getJSONObject("info");
        String category = infoJson.getString("category");
        String infoType = infoJson.getString("info_type");

        int targetResult;
        // A mismatched category or info_type still replaces the cached list below, but reports
        // -99.
        if (!"cocoroair".equals(category) || !"status".equals(infoType)) {
          Logger2.error("CocoroHomeConnector", "API_GETINFO:return error: not match target["
              + category + ", " + infoType + "]");

          targetResult = -99;
        } else {
          targetResult = 0;
        }

        JSONArray infoArray = infoJson.getJSONArray("info");
        // Replaced only once the reply has parsed this far, so an earlier error leaves the
        // previous list in place.
        publicList = parseApplianceInfoList(infoArray);
        result = targetResult;
      }
    } catch (JSONException e) {
      Logger2.error("CocoroHomeConnector", "API_GETINFO:json parse error");
    }

    // リスナーに通知
    if (listener != null) {
      // Notified on failure too, with -99 and whatever list is cached, and always before
      // onRequestResult.
      listener.onAppliancesLoaded(result, publicList);
    }
    callback.onRequestResult(ApiRequest.GETAPPLIANCEINFO, result);
  }

  /**
   * イベント送信APIのレスポンス受信
   */
  private void handleSendEventsResponse(String response){
    Logger2.debug("CocoroHomeConnector", "API_SENDEVENTS:" + response);

    // Only an exact E0000000 maps to 0; any other code or a parse failure reports -99.
    int result = -99;
    try {
      JSONObject jsonObj = new JSONObject(response);
      String retStr = jsonObj.getString("resultCode");
      if (retStr.equals("E0000000")) {
        result = 0;
      } else {
        Logger2.error("CocoroHomeConnector", "API_SENDEVENTS:return error:" + retStr);
      }
    } catch (JSONException e) {
      Logger2.error("CocoroHomeConnector", "API_SENDEVENTS:json parse error");
    }
    callback.onRequestResult(ApiRequest.SENDEVENT, result);
  }

  /**
   * 利用者が返したフィードバックを送信するAPIのレスポンス受信
   */
  private void handleSendFeedbackResponse(String response){
    Logger2.debug("CocoroHomeConnector", "API_SENDFEEDBACK:" + response);

    // Same mapping as the event reply: exact E0000000 gives 0, and anything else, including
    // unparsable JSON, gives -99.
    int result = -99;
    try {
      JSONObject jsonObj = new JSONObject(response);
      String retStr = jsonObj.getString("resultCode");
      if (retStr.equals("E0000000")) {
        result = 0;
      } else {
        Logger2.error("CocoroHomeConnector", "API_SENDFEEDBACK:return error:" + retStr);
      }
    } catch (JSONException e) {
      Logger2.error("CocoroHomeConnector", "API_SENDFEEDBACK:json parse error");
    }
    callback.onRequestResult(ApiRequest.SENDFEEDBACK, result);
  }
}
