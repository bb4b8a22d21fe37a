/*
 * Drives account linking and the server calls that depend on a stored link token. Each public
 * request method reports onStepStart, reads tokens from CocoroPrefs, and then either reports a
 * local result at once or starts a ServerAccessHelper request. Each request's JSON response goes
 * to a matching handle…Response method, which reads resultCode, updates stored state and ends with
 * onStepResult for the same Step. Linking needs this order: requestCloudKey, bindCustomTabs,
 * doStepOne (which opens the login page in a Custom Tab), then doStepTwo with the intent the page
 * returns to. A fixed group of link-invalid codes makes the handlers call clearLinkSettings, drop
 * the cloud key and set the error-logout flag.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import app.appliance2.ApplianceUtility;
import app.device2.AccessLog;
import app.download2.ServerAccessHelper;
import app.util.DebugLog;
import settings.AppPreferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link tokens, the cloud key and the other persisted values live in CocoroPrefs, so any instance
 * can make the token-based calls. The request token, the bound activity and the Custom Tabs
 * connection are held per instance, so a login begun with doStepOne must be finished on the same
 * instance.
 */
public class LoginHelper {
    /**
     * Static, so it is shared by every LoginHelper. It serializes the token read and the request
     * start in the status, enable, disable, unlink, update, FCM and backup calls. The handlers
     * take no lock themselves, and requestCloudKey, requestUserName and both login steps do not
     * use it.
     */
    private final static Object LOCK = new Object();
    /**
     * Every method calls this listener without a null check, so the constructor must receive a
     * non-null listener.
     */
    private StepListener stepListener;
    private Context context;
    private final String chromePackage = "com.android.chrome";
    /**
     * The same object as stepListener when that listener also implements StatusListener, otherwise
     * null; only the status and enable paths report through it.
     */
    private StatusListener statusListener = null;
    /**
     * Set only by bindCustomTabs; handleLoginRequestResponse launches the login page from it and
     * unbindCustomTabs unbinds through it.
     */
    private Activity activity = null;
    /**
     * Non-null while a bind is in effect; bindCustomTabs does nothing while it is set, and
     * unbindCustomTabs resets it.
     */
    private CustomTabsServiceConnection customTabsConnection = null;
    /**
     * Request token from the latest login request, kept only in memory. It is reset at the start
     * of each login-request response, and doStepTwo refuses to run without it.
     */
    private String requestToken = null;

    /**
     * Tags each listener event with the call it belongs to. For backup calls the name also forms
     * the AccessLog event, e.g. PUTDATA is logged as CocoroID_PUTDATA.
     */
    public enum Step {
        STEP1, STEP2, GETUSERNAME, UNLINK, UPDATETOKEN, REGISTERFCMTOKEN, PUTDATA, GETDATA, DELETEDATA, CHECKDATA, GETPERM, GETCLOUDKEY, CHENABLE, CHDISABLE, CHSTATUS, ALLCLEAR
    }

    /**
     * Request methods call onStepStart first and then onStepResult once, with one of the RESULT_
     * constants or 0.
     */
    public interface StepListener {
        void onStepStart(Step step);
        void onStepResult(Step step, int result);
    }

    /**
     * Listeners that implement this also receive the linked flag from the status and enable calls,
     * in addition to the step result.
     */
    public interface StatusListener extends StepListener {
        void onStatusResult(Step step, boolean isSuccess);
    }

    /**
     * Checks once whether the listener is also a StatusListener, so the handlers can use
     * statusListener without casting on each response.
     */
    public LoginHelper(final Context con, final StepListener stepListener) {
        context = con;
        this.stepListener = stepListener;
        if(stepListener instanceof StatusListener){
            statusListener = (StatusListener)stepListener;
        }
    }

    /**
     * Sets the server type through ServerAccessHelper's static setter. This affects later requests
     * from every instance and the login page that getLoginUrl picks.
     */
    public static void setServerType(final Context context, final ServerAccessHelper.ServerType type) {
        DebugLog.debugLog("LoginHelper", "setServerType:"+type.toString());
        ServerAccessHelper.setServerType(type);
    }

    /**
     * Reports RESULT_NO_LINK when no link token is stored. If an earlier check already recorded
     * the appliance as checked and not linked, it reports not linked with result 0 (the value of
     * RESULT_SUCC) and sends no request. Otherwise it asks the server.
     */
    public void requestChStatus() {
        DebugLog.debugLog("LoginHelper", "getChStatus");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.CHSTATUS);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (!TextUtils.isEmpty(linkToken)) {
                // ApplianceUtilityでチェック済みでリンクなしの場合はserverをたたかない
                if (ApplianceUtility.isChecked(context) && !ApplianceUtility.isLinked(context)){
                    DebugLog.logError("LoginHelper", "API_CHSTATUS:Cocoro Home is not linked");
                    if (statusListener != null) {
                        statusListener.onStatusResult(Step.CHSTATUS, false);
                    }
                    stepListener.onStepResult(Step.CHSTATUS, 0);
                } else {
                    JSONObject params = new JSONObject();
                    try {
                        // The request body is the JSON text of params, e.g. {"linkToken":"t1"}.
                        params.put("linkToken", linkToken);
                        (new ServerAccessHelper(context, ACCESS_PATH+CHSTATUS_PATH, params.toString(), this::handleChStatusResponse)).start();
                    } catch (JSONException ignored) {
                    }
                }
            } else {
                stepListener.onStepResult(Step.CHSTATUS, RESULT_NO_LINK);
            }
        }
    }

    /**
     * On the success code it saves the server's linked flag and marks the status as checked, so
     * the next requestChStatus can skip the server when that flag is false. E0031030 triggers the
     * link-invalid cleanup and reports RESULT_ERROR_LINK_INVALID. Every other code, and any parse
     * error, reports RESULT_ERROR.
     */
    private void handleChStatusResponse(String responce) {
        // CocoroHomeの連携ステータス取得
        DebugLog.debugLog("LoginHelper", "API_CHSTATUS:" + responce);
        int ret = RESULT_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                final boolean linked = json.getBoolean("linked");
                ApplianceUtility.setLinkedStatus(context, linked);
                ApplianceUtility.setCheckedStatus(context, true);
                if (statusListener != null) {
                    statusListener.onStatusResult(Step.CHSTATUS, linked);
                }
                ret = RESULT_SUCC;
            } else {
                DebugLog.logError("LoginHelper", "API_CHSTATUS:return error:" + result);
                if (result.equals("E0031030")){
                    // Same link-invalid cleanup as the other handlers: link preferences cleared,
                    // cloud key set to null and error-logout flag set to true.
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                    ret = RESULT_ERROR_LINK_INVALID;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_CHSTATUS:json parse error");
        }
        stepListener.onStepResult(Step.CHSTATUS, ret);
    }

    /**
     * A stored cloud key is reused and reported as success at once. The server is asked only when
     * none is stored, so a handler that sets the key to null forces a new one on the next call.
     */
    public void requestCloudKey() {
        DebugLog.debugLog("LoginHelper", "getCloudKey");
        stepListener.onStepStart(Step.GETCLOUDKEY);
        if (CocoroPrefs.getCroudKey(context) != null) {
            stepListener.onStepResult(Step.GETCLOUDKEY, RESULT_SUCC);
            return;
        }
        (new ServerAccessHelper(context, ACCESS_PATH+CREATE_PATH,this::handleCloudKeyResponse)).start();
    }

    /**
     * The result depends on whether a key is stored after handling, not on resultCode itself. An
     * error code or a parse failure leaves the key null and gives RESULT_CLOUD_KEY_EMPTY.
     */
    private void handleCloudKeyResponse(String responce) {
        // cloudkey取得
        DebugLog.debugLog("LoginHelper", "API_GETCLOUDKEY:" + responce);
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                final String cloudKey = json.getString("cloudKey");
                CocoroPrefs.setCroudKey(context, cloudKey);
            } else {
                DebugLog.logError("LoginHelper", "API_GETCLOUDKEY:return error:" + result);
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_GETCLOUDKEY:json parse error");
        }
        int ret = CocoroPrefs.getCroudKey(context) != null ? RESULT_SUCC : RESULT_CLOUD_KEY_EMPTY;
        stepListener.onStepResult(Step.GETCLOUDKEY, ret);
    }

    /**
     * Unlike most link-token calls, this checks the token only for null, not for empty, and takes
     * no lock.
     */
    public void requestUserName() {
        DebugLog.debugLog("LoginHelper", "getUserName");
        stepListener.onStepStart(Step.GETUSERNAME);
        final String linkToken = CocoroPrefs.getLinkToken(context);
        if (linkToken == null) {
            stepListener.onStepResult(Step.GETUSERNAME, RESULT_NO_LINK);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("linkToken", linkToken);
            (new ServerAccessHelper(context, ACCESS_PATH+USERINFO_PATH, params.toString(), this::handleUserNameResponse)).start();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Codes starting with E0031 are split by their last character. E0031002 or E0031030 clears the
     * link and reports RESULT_ERROR_LINK_INVALID, E0031001 reports RESULT_TEMPORARY, and other
     * codes such as E0031003 keep RESULT_USERNAME_ERROR. Codes outside E0031 also keep
     * RESULT_USERNAME_ERROR.
     */
    private void handleUserNameResponse(String responce) {
        // CocoroHomeの連携ユーザー名取得
        DebugLog.debugLog("LoginHelper", responce);
        int ret = RESULT_USERNAME_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                // 名前取得日時取得
                final long nameGetTime = Calendar.getInstance().getTimeInMillis();
                DebugLog.debugLog("LoginHelper", "API_GETUSERNAME:success," + nameGetTime);
                ret = RESULT_SUCC;
                final String cocoroName = json.getString("userName");
                CocoroPrefs.setCocoroName(context, cocoroName);
                CocoroPrefs.setNameGetTime(context, nameGetTime);
            } else if (result.startsWith("E0031")) {
                // ログインエラー
                if (result.endsWith("2") || result.equals("E0031030")) {
                    // LINKTOKEN DISABLE → 解除して再設定
                    ret = RESULT_ERROR_LINK_INVALID;
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                } else if (result.endsWith("1")) {
                    // いずれ治る可能性あり
                    ret = RESULT_TEMPORARY;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_GETUSERNAME:json parse error");
        }
        stepListener.onStepResult(Step.GETUSERNAME, ret);
    }

    /**
     * Follows the same pattern as requestChStatus but has no not-linked shortcut: whenever a
     * non-empty link token is stored, it asks the server.
     */
    public void enableLink() {
        DebugLog.debugLog("LoginHelper", "enableLink");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.CHENABLE);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (!TextUtils.isEmpty(linkToken)) {
                JSONObject params = new JSONObject();
                try {
                    params.put("linkToken", linkToken);
                    (new ServerAccessHelper(context, ACCESS_PATH+CHENABLE_PATH, params.toString(), this::handleEnableLinkResponse)).start();
                } catch (JSONException ignored) {
                }
            } else {
                stepListener.onStepResult(Step.CHENABLE, RESULT_NO_LINK);
            }
        }
    }

    /**
     * Success stores the linked flag the server returns and marks it checked, as the status
     * handler does, then reports it through StatusListener under CHENABLE. The flag comes from the
     * server and is not assumed to be true.
     */
    private void handleEnableLinkResponse(String responce) {
        // CocoroHomeの連携ステータス復帰(enableLink)
        DebugLog.debugLog("LoginHelper", "API_CHENABLELINK:" + responce);
        int ret = RESULT_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                final boolean linked = json.getBoolean("linked");
                ApplianceUtility.setLinkedStatus(context, linked);
                ApplianceUtility.setCheckedStatus(context, true);
                if (statusListener != null) {
                    statusListener.onStatusResult(Step.CHENABLE, linked);
                }
                ret = RESULT_SUCC;
            } else {
                DebugLog.logError("LoginHelper", "API_CHENABLELINK:return error:" + result);
                if (result.equals("E0031030")){
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                    ret = RESULT_ERROR_LINK_INVALID;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_CHENABLELINK:json parse error");
        }
        stepListener.onStepResult(Step.CHENABLE, ret);
    }

    /**
     * Asks the server to disable the link when a non-empty link token is stored; otherwise it
     * reports RESULT_NO_LINK.
     */
    public void disableLink() {
        DebugLog.debugLog("LoginHelper", "disableLink");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.CHDISABLE);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (!TextUtils.isEmpty(linkToken)) {
                JSONObject params = new JSONObject();
                try {
                    params.put("linkToken", linkToken);
                    (new ServerAccessHelper(context, ACCESS_PATH+CHDISABLE_PATH, params.toString(), this::handleDisableLinkResponse)).start();
                } catch (JSONException ignored) {
                }
            } else {
                stepListener.onStepResult(Step.CHDISABLE, RESULT_NO_LINK);
            }
        }
    }

    /**
     * This response carries no linked flag, so the local status is set to false only after a
     * success code. On failure the stored flag stays as it was, apart from the E0031030 cleanup.
     */
    private void handleDisableLinkResponse(String responce) {
        // CocoroHomeの連携無効化(disableLink)
        DebugLog.debugLog("LoginHelper", "API_CHDISABLELINK:" + responce);
        int ret = RESULT_ERROR;
        try {
            String result = new JSONObject(responce).getString("resultCode");
            if (result.equals("E0000000")) {
                ret = RESULT_SUCC;
            } else {
                DebugLog.logError("LoginHelper", "API_CHDISABLELINK:return error:" + result);
                if (result.equals("E0031030")){
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                    ret = RESULT_ERROR_LINK_INVALID;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_CHDISABLELINK:json parse error");
        }
        if (ret == RESULT_SUCC) {
            ApplianceUtility.setLinkedStatus(context, false);
        }
        stepListener.onStepResult(Step.CHDISABLE, ret);
    }

    /**
     * Does nothing unless a bind is in effect. Clearing the connection lets a later bindCustomTabs
     * bind again, while activity keeps its last value.
     */
    public void unbindCustomTabs(){
        DebugLog.debugLog("LoginHelper", "unbindCustomTabs");
        if (customTabsConnection != null && activity != null) {
            activity.unbindService(customTabsConnection);
            customTabsConnection = null;
        }
    }

    /**
     * Binds to the Custom Tabs service of chromePackage and warms it up once connected. A call
     * made while already bound is ignored, including its activity argument, so the first activity
     * remains the one used for launching and unbinding.
     */
    public void bindCustomTabs(Activity activity){
        DebugLog.debugLog("LoginHelper", "bindCustomTabs");
        if (customTabsConnection == null) {
            this.activity = activity;
            customTabsConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(final ComponentName name, final CustomTabsClient client) {
                    client.warmup(0L);
                }
                @Override
                public void onServiceDisconnected(final ComponentName name) {}
            };
            CustomTabsClient.bindCustomTabsService(this.activity, chromePackage, customTabsConnection);
        }
    }

    /**
     * First step of linking. It needs a stored cloud key and at least one installed Custom Tabs
     * service; if either is missing, it reports the matching result at once and sends no request.
     */
    public void doStepOne() {
        DebugLog.debugLog("LoginHelper", "doStepOne");
        stepListener.onStepStart(Step.STEP1);
        if (CocoroPrefs.getCroudKey(context) == null) {
            DebugLog.logError("LoginHelper", "empty cloudkey");
            stepListener.onStepResult(Step.STEP1, RESULT_CLOUD_KEY_EMPTY);
            return;
        }
        // This query accepts any Custom Tabs provider, while the launch in the handler pins
        // chromePackage. A device without that package passes this check, and the launch error is
        // then caught as RESULT_CHROME_ERROR.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(
                new Intent("android.support.customtabs.action.CustomTabsService"), 0);
        if(resolveInfoList.size() == 0){
            stepListener.onStepResult(Step.STEP1, RESULT_CHROME_ERROR);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("cloudKey", CocoroPrefs.getCroudKey(context));
        } catch (JSONException e) {
        }
        (new ServerAccessHelper(context, ACCESS_PATH+LOGIN_REQ_PATH, params.toString(), this::handleLoginRequestResponse)).start();
    }

    /**
     * On the success code it keeps the request token and opens the login page in a Custom Tab on
     * the activity stored by bindCustomTabs, so bindCustomTabs must have run first. The page's
     * answer arrives later as the intent given to doStepTwo.
     */
    private void handleLoginRequestResponse(String responce) {
        // API1:ログインリクエスト
        DebugLog.debugLog("LoginHelper", "API_1:" + responce);
        int ret = RESULT_SUCC;
        // Reset first so that a failed response cannot leave a token from an earlier attempt for
        // doStepTwo.
        requestToken = null;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                requestToken = json.getString("requestToken");
                final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setToolbarColor(context.getResources().getColor(R.color.colorAccent))
                        .enableUrlBarHiding()
                        .build();
                customTabsIntent.intent.setPackage(chromePackage);
                // The login URL ends with "&", so the token becomes the last query parameter, e.g.
                // …&requestToken=abc.
                String request_url = getLoginUrl()+"requestToken="+requestToken;
                customTabsIntent.launchUrl(activity, Uri.parse(request_url));
            } else {
                DebugLog.logError("LoginHelper", "API_1:return error:" + result);
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_1:json parse error");
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("LoginHelper", "API_1:can not use Chrome");
            ret = RESULT_CHROME_ERROR;
        }
        // A non-success code or a parse error leaves requestToken null, so only a response that
        // parsed a token keeps RESULT_SUCC.
        if (ret == RESULT_SUCC && requestToken == null) {
            ret = RESULT_REQUEST_is_NULL;
        }
        stepListener.onStepResult(Step.STEP1, ret);
    }

    /**
     * STAGING selects ST_LOGIN_URL and DEVELOP selects PP_LOGIN_URL; every other server type falls
     * to PRODUCT_LOGIN_URL.
     */
    private String getLoginUrl(){
        String loginUrl;
        switch (ServerAccessHelper.getServerType()){
            case STAGING:
                loginUrl = ST_LOGIN_URL;
                break;
            case DEVELOP:
                loginUrl = PP_LOGIN_URL;
                break;
            default:
                loginUrl = PRODUCT_LOGIN_URL;
                break;
        }
        return loginUrl;
    }

    /**
     * Second step of linking. It reads the tempAccToken query parameter from the intent's data URI
     * and sends it with the cloud key and this instance's requestToken. A missing URI or a missing
     * parameter reports RESULT_INTENT_ERROR.
     */
    public void doStepTwo(Intent intent) {
        DebugLog.debugLog("LoginHelper", "doStepTwo");
        stepListener.onStepStart(Step.STEP2);
        if (requestToken == null) {
            DebugLog.logError("LoginHelper", "API_2:requestToken is null");
            stepListener.onStepResult(Step.STEP2, RESULT_REQUEST_is_NULL);
            return;
        }
        final Uri uri = intent.getData();
        if (uri != null) {
            final String tempAccToken = uri.getQueryParameter("tempAccToken");
            if (tempAccToken != null) {
                JSONObject params = new JSONObject();
                try {
                    final String cloudKey = CocoroPrefs.getCroudKey(context);
                    // Checked again because a handler may have set the cloud key to null since
                    // step one.
                    if (cloudKey == null) {
                        DebugLog.logError("LoginHelper", "empty cloudkey");
                        stepListener.onStepResult(Step.STEP2, RESULT_CLOUD_KEY_EMPTY);
                        return;
                    }
                    params.put("cloudKey", cloudKey);
                    params.put("requestToken", requestToken);
                    params.put("tempAccToken", tempAccToken);
                } catch (JSONException e) {
                }
                (new ServerAccessHelper(context, ACCESS_PATH+LOGIN_LINK_PATH, params.toString(), this::handleLinkResponse)).start();
            } else {
                DebugLog.logError("LoginHelper", "API_2:intent has no token");
                stepListener.onStepResult(Step.STEP2, RESULT_INTENT_ERROR);
            }
        } else {
            DebugLog.logError("LoginHelper", "API_2:intent has no data");
            stepListener.onStepResult(Step.STEP2, RESULT_INTENT_ERROR);
        }
    }

    /**
     * Success stores the link token, starts FCM token fetching and schedules the next token update
     * at now plus updateAfter seconds; for example, 3600 sets the trigger 3,600,000 ms ahead. It
     * also turns the backup-valid preference on.
     */
    private void handleLinkResponse(String responce) {
        // API2:リンク
        DebugLog.debugLog("LoginHelper", responce);
        int ret = RESULT_SUCC;
        String linkToken = null;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                linkToken = json.getString("linkToken");
                CocoroPrefs.setLinkToken(context, linkToken);
                // ログイン成功でFCMトークン取得開始
                EnvFirebaseMessagingService.fetchToken(context);
                // If updateAfter is missing, getInt throws after the link token was already
                // stored. The catch below then sets it back to null, and the step reports
                // RESULT_LINK_TOKEN_NULL.
                int period = json.getInt("updateAfter");
                CocoroPrefs.setUpdateTokenInterval(context, period);
                CocoroPrefs.setUpdateTokenTriggerTime(context, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(period));
                // リンク状態になったらバックアップ有効化
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_key_backup_valid), true).apply();
            } else {
                DebugLog.logError("LoginHelper", "API_2:return error:" + result);
                // Any error code drops a stored link token.
                CocoroPrefs.setLinkToken(context, null);
                // For this code the cloud key is dropped too, so the next requestCloudKey asks the
                // server for a new one instead of returning early.
                if (result.equals("E0020011")) {
                    // cloudkeyを破棄して再取得させる
                    CocoroPrefs.setCroudKey(context, null);
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_2:json parse error");
            CocoroPrefs.setLinkToken(context, null);
            linkToken = null;
        }
        // Any path that leaves linkToken null, whether a non-success code or a parse error,
        // reports RESULT_LINK_TOKEN_NULL.
        if (linkToken == null) {
            ret = RESULT_LINK_TOKEN_NULL;
        }
        stepListener.onStepResult(Step.STEP2, ret);
    }

    /**
     * Turns off the backup, backup-valid and appliance-linked preferences, runs
     * CocoroPrefs.clearAll and sets the msid held by EnvFirebaseMessagingService to null. Each
     * apply writes the edits made so far on the shared editor. The handlers call this after
     * link-invalid codes and after a successful unlink.
     */
    public void clearLinkSettings(){
        DebugLog.debugLog("LoginHelper", "all off CocoroBackup Setting");
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putBoolean(context.getString(R.string.pref_key_backup), false).apply();
        prefEditor.putBoolean(context.getString(R.string.pref_key_backup_valid), false).apply();
        prefEditor.putBoolean("preference_appliance_linked", false).apply();
        CocoroPrefs.clearAll(context);
        EnvFirebaseMessagingService.setMsid(null);
    }

    /**
     * Asks the server to unlink when a link token is stored; otherwise it reports RESULT_NO_LINK
     * without a request.
     */
    public void doUnlink() {
        DebugLog.debugLog("LoginHelper", "doUnlink");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.UNLINK);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (linkToken != null) {
                JSONObject params = new JSONObject();
                try {
                    params.put("linkToken", linkToken);
                    (new ServerAccessHelper(context, ACCESS_PATH+UNLINK_PATH, params.toString(), this::handleUnlinkResponse)).start();
                } catch (JSONException ignored) {
                }
            } else {
                stepListener.onStepResult(Step.UNLINK, RESULT_NO_LINK);
            }
        }
    }

    /**
     * Link-invalid codes (ending in 2, or E0031030) clear local state and report RESULT_SUCC, the
     * same result as a successful unlink, and the error-logout flag is not set here. Codes ending
     * in 1 give RESULT_TEMPORARY. Other failures keep RESULT_UNLINK_ERROR and leave local state
     * untouched.
     */
    private void handleUnlinkResponse(String responce) {
        // ログアウト
        DebugLog.debugLog("LoginHelper", responce);
        int ret = RESULT_UNLINK_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                DebugLog.debugLog("LoginHelper", "API_LOGOUT:success");
                ret = RESULT_SUCC;
                clearLinkSettings();
            } else if (result.startsWith("E0031")) {
                // ログインエラー
                if (result.endsWith("2") || result.equals("E0031030")) {
                    // LINKTOKEN DISABLE → 解除
                    DebugLog.logError("LoginHelper", "API_LOGOUT:LINKTOKEN DISABLE");
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    ret = RESULT_SUCC;
                } else if (result.endsWith("1")) {
                    // いずれ治る可能性あり
                    ret = RESULT_TEMPORARY;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_LOGOUT:json parse error");
        }
        stepListener.onStepResult(Step.UNLINK, ret);
    }

    /**
     * Refreshes the link token; the handler stores the new token together with the next trigger
     * time.
     */
    public void updateToken(){
        DebugLog.debugLog("LoginHelper", "updateToken");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.UPDATETOKEN);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (linkToken != null) {
                JSONObject params = new JSONObject();
                try {
                    params.put("linkToken", linkToken);
                    (new ServerAccessHelper(context, ACCESS_PATH + UPDATE_TOKEN_PATH, params.toString(), this::handleUpdateTokenResponse)).start();
                } catch (JSONException ignored) {
                }
            } else {
                stepListener.onStepResult(Step.UPDATETOKEN, RESULT_NO_LINK);
            }
        }
    }

    /**
     * Success replaces the stored link token and restarts the schedule from now; for example,
     * updateAfter 600 puts the trigger 600,000 ms ahead. E0031 codes are split as in
     * handleUserNameResponse. Other codes and parse errors give RESULT_ERROR and keep the old
     * token.
     */
    private void handleUpdateTokenResponse(String responce) {
        // 連携トークン更新
        DebugLog.debugLog("LoginHelper", responce);
        int ret = RESULT_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                DebugLog.debugLog("LoginHelper", "API_UPDATETOKEN:success");
                ret = RESULT_SUCC;
                final String linkToken = json.getString("linkToken");
                CocoroPrefs.setLinkToken(context, linkToken);
                int period = json.getInt("updateAfter");
                CocoroPrefs.setUpdateTokenInterval(context, period);
                CocoroPrefs.setUpdateTokenTriggerTime(context, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(period));
            } else if (result.startsWith("E0031")) {
                // ログインエラー
                if (result.endsWith("2") || result.equals("E0031030")) {
                    // LINKTOKEN DISABLE → 解除
                    ret = RESULT_ERROR_LINK_INVALID;
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                } else if (result.endsWith("1")) {
                    // いずれ治る可能性あり
                    ret = RESULT_TEMPORARY;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_UPDATETOKEN:json parse error");
        }
        stepListener.onStepResult(Step.UPDATETOKEN, ret);
    }

    /**
     * Needs both a non-empty link token and a non-empty FCM token; if either is missing, it
     * reports RESULT_NO_LINK. The lambda passes fcmToken on to the handler, so the token is stored
     * only after the server accepts it.
     */
    public void registerFcmToken(String fcmToken){
        DebugLog.debugLog("LoginHelper", "registerFCMToken");
        synchronized (LOCK) {
            stepListener.onStepStart(Step.REGISTERFCMTOKEN);
            // 連携トークンかFCMトークンがなければエラーとする
            String myToken = CocoroPrefs.getLinkToken(context);
            if(TextUtils.isEmpty(myToken) || TextUtils.isEmpty(fcmToken)){
                stepListener.onStepResult(Step.REGISTERFCMTOKEN, RESULT_NO_LINK);
                return;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("linkToken", myToken);
                params.put("fcmToken", fcmToken);
                (new ServerAccessHelper(context, ACCESS_PATH + REGISTER_FCMTOKEN_PATH, params.toString(), (responce) -> this.handleRegisterFcmTokenResponse(fcmToken, responce))).start();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * On success it stores the FCM token and the returned msid in CocoroPrefs and hands the msid
     * to EnvFirebaseMessagingService, which clearLinkSettings later resets to null.
     */
    private void handleRegisterFcmTokenResponse(final String fcmToken, String responce){
        DebugLog.debugLog("LoginHelper", responce);
        int ret = RESULT_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            if (result.equals("E0000000")) {
                DebugLog.debugLog("LoginHelper", "API_REGISTERFCMTOKEN:success");
                CocoroPrefs.setFcmToken(context, fcmToken);
                final String msid = json.getString("msid");
                CocoroPrefs.setMsid(context, msid);
                EnvFirebaseMessagingService.setMsid(msid);
                ret = RESULT_SUCC;
            } else {
                DebugLog.logError("LoginHelper", "API_REGISTERFCMTOKEN:result " + result);
                if (result.equals("E0031030")){
                    ret = RESULT_ERROR_LINK_INVALID;
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_REGISTERFCMTOKEN:json parse error");
        }
        stepListener.onStepResult(Step.REGISTERFCMTOKEN, ret);
    }

    /**
     * Sends backupData with the put command; the other backup calls go through startBackup with no
     * data.
     */
    public void putBackupData(String backupData){
        runBackupRequest(Step.PUTDATA, backupData);
    }

    public void checkBackupData(){
        startBackup(Step.CHECKDATA);
    }

    public void deleteBackupData(){
        startBackup(Step.DELETEDATA);
    }

    public void getBackupPerm(){
        startBackup((Step.GETPERM));
    }

    public void getBackupData(){
        startBackup(Step.GETDATA);
    }

    /**
     * Shared entry for the backup calls that carry no data.
     */
    private void startBackup(Step step){
        runBackupRequest(step, null);
    }

    /**
     * Builds one request for all backup steps. PUTDATA maps to put, GETDATA to get, DELETEDATA to
     * delete, CHECKDATA to info and GETPERM to perm; any other step reaches the server with only
     * the link token.
     */
    private void runBackupRequest(final Step step, final String backupData){
        DebugLog.debugLog("LoginHelper", "API_BACKUP("+step.name()+") call");
        synchronized (LOCK) {
            stepListener.onStepStart(step);
            final String linkToken = CocoroPrefs.getLinkToken(context);
            if (linkToken != null) {
                JSONObject params = new JSONObject();
                try {
                    params.put("linkToken", linkToken);
                    switch (step){
                        case PUTDATA:
                            params.put("command", "put");
                            // With org.json, putting a null value removes the key rather than
                            // storing null.
                            params.put("backupData", backupData);
                            break;
                        case GETDATA:
                            params.put("command", "get");
                            break;
                        case DELETEDATA:
                            params.put("command", "delete");
                            break;
                        case CHECKDATA:
                            params.put("command", "info");
                            break;
                        case GETPERM:
                            params.put("command", "perm");
                            break;
                        default:
                            break;
                    }
                    (new ServerAccessHelper(context, ACCESS_PATH + BACKUP_PATH, params.toString(), (responce) -> this.handleBackupResponse(step, responce))).start();
                    // Logged right after the request starts, so the event is recorded whatever the
                    // later outcome; the handler logs the outcome separately.
                    AccessLog.logEvent(context, "CocoroID_" + step.name(), null);
                } catch (JSONException ignored) {
                }
            } else {
                stepListener.onStepResult(step, RESULT_NO_LINK);
            }
        }
    }

    /**
     * On success each step stores what its response carries. GETDATA writes the restore file,
     * PUTDATA saves the backup time and interval, CHECKDATA saves only the time and GETPERM clears
     * NeedShowToast. DELETEDATA stores nothing.
     */
    private void handleBackupResponse(final Step step, final String responce){
        int ret = RESULT_ERROR;
        try {
            final JSONObject json = new JSONObject(responce);
            String result = json.getString("resultCode");
            DebugLog.debugLog("LoginHelper", "API_BACKUP(" + step.name() + "):" + result);
            if (result.equals("E0000000")) {
                ret = RESULT_SUCC;
                switch (step){
                    case GETDATA:
                        CocoroPrefs.writeRestoreFile(context, json.getString("backupData"));
                        break;
                    case PUTDATA:
                        CocoroPrefs.setBackupTime(context, json.getString("datetime"));
                        CocoroPrefs.setBackupInterval(context, json.getInt("interval"));
                        break;
                    case CHECKDATA:
                        CocoroPrefs.setBackupTime(context, json.getString("datetime"));
                        break;
                    case GETPERM:{
                        AppPreferences.getInstance().putBoolean("NeedShowToast", false);
                    }break;
                }
            } else if (result.equals("E0030001")) {
                // Reports RESULT_NO_DATA without changing any stored state.
                DebugLog.logError("LoginHelper", "API_BACKUP:NODATA");
                ret = RESULT_NO_DATA;
            } else if (result.equals("E0030005")) {
                // Sets NeedShowToast, which a later successful GETPERM clears, and switches the
                // backup preference off.
                DebugLog.logError("LoginHelper", "API_BACKUP:NOPERM");
                ret = RESULT_NO_PERMISSION;
                AppPreferences.getInstance().putBoolean("NeedShowToast", true);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_key_backup), false).apply();
            } else if (result.startsWith("E0031")) {
                // ログインエラー
                if (result.endsWith("2") || result.equals("E0031030")) {
                    // LINKTOKEN DISABLE → 解除
                    ret = RESULT_ERROR_LINK_INVALID;
                    // Same split as the other token handlers: a code ending in 2, or E0031030,
                    // clears the link; a code ending in 1 is temporary; others stay RESULT_ERROR.
                    clearLinkSettings();
                    CocoroPrefs.setCroudKey(context, null);
                    CocoroPrefs.setErrorLogout(context, true);
                } else if (result.endsWith("1")) {
                    // いずれ治る可能性あり
                    ret = RESULT_TEMPORARY;
                }
            }
        } catch (JSONException e) {
            DebugLog.logError("LoginHelper", "API_BACKUP:json parse error");
        }
        stepListener.onStepResult(step, ret);
        // The flag is true only for RESULT_SUCC; every other outcome logs false.
        AccessLog.logFlag(context, "CocoroID_"+step.name(), ret == RESULT_SUCC);
    }

    /**
     * Prefix joined to each endpoint path below, e.g. ACCESS_PATH + BACKUP_PATH for every backup
     * call.
     */
    private final static String ACCESS_PATH = "/epsv1/apicmlk";

    // 本番
    private final static String PRODUCT_LOGIN_URL = "https://members.example/sic-front/sso/LoginAuthAction.do?" +
            "exsiteid=50060&callbackUri=emopa&";
    // ST
    private final static String ST_LOGIN_URL = "https://members.example/sic-front/sso/LoginAuthAction.do?" +
            "exsiteid=50061&callbackUri=emopa&";
    // PP
    private final static String PP_LOGIN_URL = "https://members-staging.example/sic-front/sso/LoginAuthAction.do?" +
            "exsiteid=50060&callbackUri=emopa&";

    // cloudkey作成(COCORO ID)
    private final static String CREATE_PATH="/createid.php";
    // cloudkeyに対するリクエストトークン取得
    private final static String LOGIN_REQ_PATH="/login_req.php";
    // 連携する
    private final static String LOGIN_LINK_PATH="/login_link.php";
    // ユーザーネーム取得
    private final static String USERINFO_PATH="/userinfo.php";
    // 連携解除
    private final static String UNLINK_PATH="/login_unlink.php";
    // 連携トークン更新
    private final static String UPDATE_TOKEN_PATH="/login_update.php";
    // FCMID登録
    private final static String REGISTER_FCMTOKEN_PATH="/msg_set_to.php";
    // バックアップデータ 退避/リストア
    private final static String BACKUP_PATH="/backup.php";
    // CocoroHome連携状態
    private final static String CHSTATUS_PATH="/ch_status.php";
    // リンク有効
    private final static String CHENABLE_PATH="/ch_enable.php";
    // リンク無効
    private final static String CHDISABLE_PATH="/ch_disable.php";

    // 同じレスポンスがくるAPI群
    private final static int RESULT_SUCC = 0;
    /**
     * Default result of most handlers when the code matches no specific case or JSON parsing
     * fails.
     */
    private final static int RESULT_ERROR = -99;
    /**
     * Given for E0031 codes ending in 1.
     */
    private final static int RESULT_TEMPORARY = -11;

    /**
     * Reported without a server call when no link token is stored, or, for registerFcmToken, when
     * no FCM token is given.
     */
    private final static int RESULT_NO_LINK = -4;

    // 以下 それぞれのAPI独自のレスポンス
    // CLOUDKEY_EMPTY
    private final static int RESULT_CLOUD_KEY_EMPTY = -9;

    // API1
    private final static int RESULT_REQUEST_is_NULL = -2;

    // API2
    private final static int RESULT_LINK_TOKEN_NULL = -4;
    /**
     * Step two result when the returning intent has no data URI or no tempAccToken parameter.
     */
    private final static int RESULT_INTENT_ERROR = -3;

    // UNLINK
    private final static int RESULT_UNLINK_ERROR = -5;

    // GETUSERNAME
    private final static int RESULT_USERNAME_ERROR = -6;
    /**
     * Reported after the link-invalid cleanup; handleUnlinkResponse reports RESULT_SUCC for the
     * same codes instead.
     */
    private final static int RESULT_ERROR_LINK_INVALID = -10;

    // Backup
    private final static int RESULT_NO_DATA = -7;
    /**
     * Backup result for E0030005.
     */
    private final static int RESULT_NO_PERMISSION = -8;

    /**
     * Step one result when no Custom Tabs service is found or the launch throws
     * ActivityNotFoundException.
     */
    private final static int RESULT_CHROME_ERROR = -12;
}
