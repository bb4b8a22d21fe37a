/*
 * Fills speech-history, device-state and scenario-count variables, each computed on request by the
 * switch in loadVariable from shared preferences, AppPreferences and the VoiceUtility,
 * AudioUtility and connectivity services. Elapsed times are whole days from a stored
 * epoch-millisecond timestamp to now, truncated by integer division. ScenarioSpeakCount and
 * ScenarioSpeakInterval come from one query and are written as a pair on every path.
 */
package app.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.device.AudioUtility;
import app.device.TimedCount;
import app.device.VoiceUtility;
import app.util.DebugLog;
import settings.AppPreferences;
import valvorio.LastDropPrefs;
import valvorio.SpeakTimePrefs;

public class ValvoRioCollector extends AbstractDataCollector {
  private final Context context;

  ValvoRioCollector(Context context) {
    this.context = context;
    addVariable(ValueType.Number, "LastUserSpeakDate");
    addVariable(ValueType.Number, "LastDropSpeakDate");
    addVariable(ValueType.Number, "LastSpeakDate");
    addVariable(ValueType.Boolean, "IsMicEnabled");
    addVariable(ValueType.Boolean, "NetworkAvailable");
    addVariable(ValueType.Boolean, "isSilentMode");
    addVariable(ValueType.Boolean, "hasGadgetDetail");
    addVariable(ValueType.Number, "ScenarioSpeakCount");
    addVariable(ValueType.Number, "ScenarioSpeakInterval");
    addVariable(ValueType.Boolean, "IsDialogRequest");
    addVariable(ValueType.String, "VoiceRecogEngine");
  }

  @Override
  void loadVariable(String name, String... options) {
    switch (name) {
      case "LastSpeakDate":
        // A stored time of 0 means never spoken and leaves null, as does a timestamp later than
        // now; 36 hours elapsed gives 1.
        SharedPreferences sp = context.getSharedPreferences("pref_file_emopercent", Context.MODE_PRIVATE);
        long lastSpeakTime = sp.getLong("pref_key_speak_lasttime", 0);
        Float value = null;
        if (lastSpeakTime != 0) {
          long diff = System.currentTimeMillis() - lastSpeakTime;
          if (diff >= 0) {
            value = (float) (diff / (24 * 60 * 60 * 1000));
          }
        }
        putNumber("LastSpeakDate", value);
        break;
      case "LastUserSpeakDate":
        long lastTime = SpeakTimePrefs.getLastSpeakTime(context);
        int days = (int) ((System.currentTimeMillis() - lastTime) / (24 * 60 * 60 * 1000));
        putNumber("LastUserSpeakDate", (float) days);
        break;
      case "LastDropSpeakDate":
        lastTime = LastDropPrefs.getLastDropTimestamp(context);
        value = null;
        // Same rules as LastSpeakDate: a zero timestamp or a negative day count leaves null.
        if (lastTime != 0) {
          days = (int) ((System.currentTimeMillis() - lastTime) / (24 * 60 * 60 * 1000));
          if (days >= 0) {
            value = (float) days;
          }
        }
        putNumber("LastDropSpeakDate", value);
        break;
      case "IsMicEnabled":
        putBoolean("IsMicEnabled", VoiceUtility.canPlay(context, null));
        break;
      case "NetworkAvailable":
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isValid = false;
        if (ni != null) {
          DebugLog.debugLog("ValvoRioCollector","networkInfo type:" + ni.getTypeName() + " isConnected:" + ni.isConnected());
          isValid = ni.isConnected();
        } else {
          DebugLog.debugLog("ValvoRioCollector","networkInfo is null.");
        }
        putBoolean(name, isValid);
        break;
      case "isSilentMode":
        putBoolean("isSilentMode", AudioUtility.isDoNotDisturbOn(context));
        break;
      case "hasGadgetDetail":
        AppPreferences pref = AppPreferences.getInstance();
        // Only the presence of a stored object under KeyGadgetInfoIntent is tested, not its
        // contents.
        boolean exist = pref.getObject("KeyGadgetInfoIntent") != null;
        putBoolean(name, exist, options);
        break;
      case "ScenarioSpeakInterval":
      case "ScenarioSpeakCount":
        // options 0 to 2 are the scenario name, scenario key and speak key; too few options, a
        // null option or no stored record gives null for both variables.
        if (options.length < 3) {
          DebugLog.logError("ValvoRioCollector", "Unexpected options count of ScenarioSpeakCount or ScenarioSpeakInterval");
          putNumber("ScenarioSpeakCount", null, options);
          putNumber("ScenarioSpeakInterval", null, options);
          return;
        }
        String scenarioName = options[0];
        String scenarioKey = options[1];
        String speakKey = options[2];
        if (scenarioName == null || scenarioKey == null || speakKey == null) {
          putNumber("ScenarioSpeakCount", null, options);
          putNumber("ScenarioSpeakInterval", null, options);
          return;
        }
        TimedCount data = VoiceUtility.querySpeakInfo(
          context, scenarioName, scenarioKey, speakKey);
        if (data == null) {
          putNumber("ScenarioSpeakCount", null, options);
          putNumber("ScenarioSpeakInterval", null, options);
          return;
        }
        // The interval is whole days since the record's timestamp and the count comes from the
        // same record, so asking for either name fills both.
        days = (int) ((System.currentTimeMillis() - data.getTimestamp()) / (24 * 60 * 60 * 1000));
        putNumber("ScenarioSpeakCount", (float) data.getCount(), options);
        putNumber("ScenarioSpeakInterval", (float) days, options);
        break;
      case "IsDialogRequest":
        AppPreferences preferences = AppPreferences.getInstance();
        // Defaults to false when the flag was never stored.
        putBoolean(name, preferences.getBoolean("KeyIsDialog_Request", false));
        break;
      case "VoiceRecogEngine":
        String engine = VoiceUtility.getRegionCode(context);
        // TextUtils.equals accepts null, so a null or any other region code gives "NC"; only
        // exactly "NR" is passed through.
        if(TextUtils.equals(engine, "NR")){
          putString(name, "NR");
        }
        else{
          putString(name, "NC");
        }
        break;
      // Unregistered names store nothing.
      default:
        break;
    }
  }
}
