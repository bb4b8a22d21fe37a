/*
 * Publishes appliance-control variables for speech. parseResponse reads a JSON response and copies
 * fields from actions[0].control.data into AppPreferences keys, and loadVariable later reads those
 * keys back into the registered variables. resetState clears the operation and status keys before
 * a new exchange. loadApplianceDetail fills the menu keys from a stored ApplianceData record
 * instead of from a response. An empty actions array, a parse failure, or a missing or empty type
 * leaves ApplianceOperationType set to an error value, which is how a failed exchange shows up.
 */
package app.collector;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.db.ApplianceStore;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.ApplianceData;
import settings.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お手伝いスピーカー変数群
 * 
 */
public class ApplianceProvider extends AbstractDataCollector {

	/**
	 * コンストラクタ
	 */
	ApplianceProvider() {
		// 家電コントロール変数群
		addVariable(ValueType.String, "ApplianceOperationType");
		addVariable(ValueType.String, "AppliancePlace");
		addVariable(ValueType.String, "ApplianceOperation");
		addVariable(ValueType.Boolean, "ApplianceOperationResult");
		addVariable(ValueType.String, "ApplianceOperationSpeak");
		addVariable(ValueType.String, "ApplianceName");
		addVariable(ValueType.String, "ApplianceStatus");
		addVariable(ValueType.String, "ApplianceStatusSpeak");
		addVariable(ValueType.String, "ApplianceMenu");
		addVariable(ValueType.String, "ApplianceMenuSpeak");
		addVariable(ValueType.String, "ApplianceSuggestReason");
		addVariable(ValueType.String, "ApplianceCookingTime");
		addVariable(ValueType.String, "ApplianceStatusTime");
		addVariable(ValueType.String, "ApplianceStatusTimeDisplay");
		addVariable(ValueType.String, "ApplianceTemperature");
		addVariable(ValueType.String, "ApplianceHumidity");
	}

	/**
	 * 家電コントロール　リセット処理
	 */
	public static void resetState() {
		// Only the operation and status keys and the three flags are cleared; ApplianceMenu,
		// ApplianceMenuSpeak and ApplianceCookingTime keep whatever an earlier response or
		// loadApplianceDetail wrote.
		AppPreferences appPref = AppPreferences.getInstance();
		appPref.putString("ApplianceOperationType", null);
		appPref.putString("AppliancePlace", null);
		appPref.putString("ApplianceOperation", null);
		appPref.putBoolean("ApplianceOperationResult", false);
		appPref.putString("ApplianceOperationSpeak", null);
		appPref.putString("ApplianceName", null);
		appPref.putString("ApplianceStatus", null);
		appPref.putString("ApplianceStatusSpeak", null);
		appPref.putString("cocorohomeInfoIntent", null);
		appPref.putBoolean("cocorohomeContinueSpeech", false);
		appPref.putBoolean("cocorohomeYesNo", false);
	}

	/**
	 * 家電コントロール　パース処理
	 *
	 * @param aContext
	 * @param aResData
	 */
	public static void parseResponse(Context aContext, String aResData) {

		AppPreferences appPref = AppPreferences.getInstance();

		try {
			JSONObject responseJson = new JSONObject(aResData);
			JSONArray actions = responseJson.getJSONArray("actions");
			// An empty array counts as failure; a response with no "actions" key throws
			// JSONException instead and also ends in the error type through the catch.
			if (actions.length() == 0) {
				appPref.putString("ApplianceOperationType",	"CocoroHomeError");
				return;
			}
			// Only the first action is used; a missing "control" or "data" object throws, so the
			// catch sets the error type.
			JSONObject action = actions.getJSONObject(0);
			action = action.getJSONObject("control");
			action = action.getJSONObject("data");

			if (action.has("place")) {
				// 無理やり、,を「と」に置き換え
				String placeTmp = action.getString("place");
				// A comma-separated place list is joined with "と", e.g. "A,B" becomes "AとB".
				appPref.putString("AppliancePlace", placeTmp.replace(",", "と"));
			}

			if (action.has("operation")) {
				appPref.putString("ApplianceOperation", action.getString("operation"));
			}

			// Kept so the suggest_menu branch can require a result of "ok"; when "result" is
			// absent it stays null and ApplianceOperationResult is left as it was.
			String resultTmp = null;
			if (action.has("result")) {
				resultTmp = action.getString("result");
				// The match is exact and case-sensitive, so any other value, such as "OK", stores
				// false.
				if(resultTmp.equals("ok")){
					appPref.putBoolean("ApplianceOperationResult",true);
				}else{
					appPref.putBoolean("ApplianceOperationResult",false);
				}
			}

			if (action.has("operation_speak")) {
				appPref.putString("ApplianceOperationSpeak", action.getString("operation_speak"));
			}

			if (action.has("name")) {
				appPref.putString("ApplianceName", action.getString("name"));
			}

			if (action.has("status")) {
				appPref.putString("ApplianceStatus", action.getString("status"));
			}

			if (action.has("status_speak")) {
				appPref.putString("ApplianceStatusSpeak", action.getString("status_speak"));
			}
			// メイン画面上部固定メッセージ
			if (action.has("intent_url")){
				appPref.putString("cocorohomeInfoIntent", action.getString("intent_url"));
			}
			// yes, no 選択判定用
			if (action.has("yesno")){

                String strRet = action.getString("yesno");
				// Only the exact string "true" sets the flag; every other value clears it.
				if(strRet.equals("true")){
					appPref.putBoolean("cocorohomeYesNo", true);
				}else{
					appPref.putBoolean("cocorohomeYesNo", false);
				}
			}

			if (action.has("end")){
				String strRet = action.getString("end");
				// Only the exact string "false" clears the continue flag; any other value of
				// "end", including "true", sets it.
				if(strRet.equals("false")){
					appPref.putBoolean("cocorohomeContinueSpeech", false);
				}else{
					appPref.putBoolean("cocorohomeContinueSpeech", true);
				}
			}

			// お料理時間
			if (action.has("cooking_time")){
				appPref.putString("ApplianceCookingTime", action.getString("cooking_time"));
			}

			if (action.has("menu")) {
				appPref.putString("ApplianceMenu", action.getString("menu"));
			}

			if (action.has("menu_speak")) {
				appPref.putString("ApplianceMenuSpeak", action.getString("menu_speak"));
			}

			// Every field above is already written before this check, so on a missing type the
			// preferences hold those fields together with the error type.
			if (!action.has("type")) {
				appPref.putString("ApplianceOperationType",	"CocoroHomeError");
				return;
			}
			String type = action.getString("type");
			if (!TextUtils.isEmpty(type)) {
				appPref.putString("ApplianceOperationType", type);

				// Writing "ok".equals(resultTmp) rather than the reverse keeps a null resultTmp
				// from throwing, so a suggest_menu response without a result stores nothing.
				if (type.equals("suggest_menu") && "ok".equals(resultTmp)) {
					long nowTime = System.currentTimeMillis();
					// The records expire one day later, e.g. now = 1,000,000 ms gives 1,000,000 +
					// 86,400,000 = 87,400,000 ms.
					long expireTime = (nowTime + TimeUnit.DAYS.toMillis(1));
					// Two records are stored, a "speak" one and a "card" one, both under "kitchen"
					// with the same data object and time window.
					ApplianceStore.insertAppliance(aContext, "speak",
							"kitchen", nowTime, expireTime, action, true);
					ApplianceStore.insertAppliance(aContext, "card",
							"kitchen", nowTime, expireTime, action, true);
				}
			} else {
				appPref.putString("ApplianceOperationType",	"CocoroHomeError");
			}
		} catch (JSONException e) {
			DebugLog.logError("CocoroHomeCollector", "parse error");
			appPref.putString("ApplianceOperationType", "CocoroHomeError");
		}
	}

	/**
	 * 家電コントロール　このお料理できないの？
	 */
	public static void loadApplianceDetail(ApplianceData applianceData) {
		// A null record leaves every preference untouched.
		if (null == applianceData) {
			return;
		}

		AppPreferences appPref = AppPreferences.getInstance();

        // The map is raw, so each value is cast to String; a key that is absent writes null into
        // its preference.
        HashMap map = applianceData.getDetailData();

		// お料理時間
        String value = (String) map.get("cooking_time");
		appPref.putString("ApplianceCookingTime", value);

		// お料理名
        value = (String) map.get("menu");
		appPref.putString("ApplianceMenu", value);

		// お料理アンサー
        value = (String) map.get("menu_speak");
		appPref.putString("ApplianceMenuSpeak",	value);

		// このお料理できないの？ ボタン処理
        value = (String) map.get("intent_url");
		appPref.putString("cocorohomeInfoIntent", value);
		// These flags and the type put the preferences in the same state as a successful
		// suggest_menu response, so loadVariable reports the loaded menu the same way.
		appPref.putBoolean("cocorohomeContinueSpeech", true);
		appPref.putBoolean("ApplianceOperationResult",true);
		appPref.putString("ApplianceOperationType", "suggest_menu");
	}

	/**
	 * 家電コントロール変数群の更新
	 * @param variableName
	 *            変数名
	 */
	@Override
	void loadVariable(String variableName, String... options) {

		AppPreferences appPref = AppPreferences.getInstance();

		// Names not listed here write nothing.
		switch(variableName) {
			case "ApplianceOperationType":
			case "AppliancePlace":
			case "ApplianceOperation":
			case "ApplianceOperationSpeak":
			case "ApplianceName":
			case "ApplianceStatus":
			case "ApplianceStatusSpeak":
			case "ApplianceMenu":
			case "ApplianceMenuSpeak":
			case "ApplianceSuggestReason":
			case "ApplianceCookingTime":
			case "ApplianceStatusTime":
			case "ApplianceStatusTimeDisplay":
			case "ApplianceTemperature":
			case "ApplianceHumidity":
				String newVal = appPref.getString(variableName);

                // An empty menu speech falls back to the menu name, e.g. menu "curry" with
                // menu_speak "" yields "curry".
                if("ApplianceMenuSpeak".equals(variableName)
						&& TextUtils.isEmpty(newVal))
					newVal = appPref.getString("ApplianceMenu");

				putString(variableName, newVal);
				break;
			case "ApplianceOperationResult":
				boolean on = appPref.getBoolean(variableName);
				putBoolean(variableName, on);
				break;
		}
	}
}
