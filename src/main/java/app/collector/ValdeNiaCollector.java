/*
 * Derives alarm and timer variables from the MemoData object stored under MEMO_LISTEN_DATA in
 * AppPreferences, fetched afresh on every loadVariable call. Without that object each variable is
 * stored as null using the putter for its registered type. Otherwise the ValdeNiaIntents helpers
 * turn the memo into a trigger time, a start time or a sent count, which the cases format, convert
 * into minutes, encode as a number or map to a day type.
 */
package app.collector;

import android.content.Context;

import app.citycode.DayTypeExplorer;
import jp.co.welrirel.android.emopar.R;
import app.device.TimeFormatUtility;
import app.format.DateFormatter;
import app.memo.MemoData;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.data.DayType;
import settings.AppPreferences;
import valdenia.ValdeNiaIntents;

public class ValdeNiaCollector extends AbstractDataCollector {

  private Context context;

  public ValdeNiaCollector(Context context){
    this.context = context;
    addVariable(ValueType.String, "AlarmSetTime");
    addVariable(ValueType.String, "TimerSetTime");
    addVariable(ValueType.Number, "ValdeNiaType");
    addVariable(ValueType.Number, "ValdeNiaStatus");
    addVariable(ValueType.Boolean, "ValdeNiaIsUsual");
    addVariable(ValueType.Boolean, "ValdeNiaIsHoliday");
    addVariable(ValueType.Number, "ValdeNiaDiffFromUsual");
    addVariable(ValueType.Number, "ValdeNiaDiffFromNext");
    addVariable(ValueType.Number, "ValdeNiaInterval");
    addVariable(ValueType.Number, "ValdeNiaDate");
    addVariable(ValueType.Number, "ValdeNiaLength");
  }

  @Override
  void loadVariable(String name, String... options) {
    AppPreferences pref = AppPreferences.getInstance();
    MemoData data = (MemoData) pref.getObject("MEMO_LISTEN_DATA");
    if ( data == null ) {
      // Booleans and strings need their own putters; every other registered name is numeric.
      switch (name) {
      case "ValdeNiaIsUsual":
      case "ValdeNiaIsHoliday":
        putBoolean(name, null);
        break;
      case "AlarmSetTime":
      case "TimerSetTime":
        putString(name, null);
        break;
      default:
        putNumber(name, null);
        break;
      }
      DebugLog.debugLog("ValdeNiaCollector", "EmoMemoData is null");
      return;
    }

    // millis, delay and min are declared in earlier cases and reused in later ones because the
    // whole switch body is one scope; moving a declaring case below its users would not compile.
    switch (name) {
    case "AlarmSetTime":
      long millis = ValdeNiaIntents.getTriggerMillis(context, data);
      String dateStr = DateFormatter.formatDate(millis);
      // Without a date string only the time is shown; otherwise the date, the localized connector
      // string and the time are joined.
      if (dateStr == null) {
        putString(name, TimeFormatUtility.formatTimeMillis(context, millis));
      } else {
        dateStr += context.getString(R.string.preposition_of_name) + TimeFormatUtility.formatTimeMillis(context, millis);
        putString(name, dateStr);
      }
      break;
    case "TimerSetTime":
      int delay = data.getSentCount();
      // A positive sent count is used as the delay; otherwise the value from secondsUntil for the
      // start time. ValdeNiaLength follows the same rule.
      if (delay <= 0) {
        millis = data.getStartMillis();
        delay = ValdeNiaIntents.secondsUntil(millis);
      }
      putString(name, TimeFormatUtility.formatDuration(context, delay));
      break;
    case "ValdeNiaType":
      // The kind and status ints from ValdeNiaIntents are widened to float for the numeric
      // variables.
      int kind = ValdeNiaIntents.normalizeKind(data);
      putNumber(name, (float)kind);
      break;
    case "ValdeNiaStatus":
      int status = ValdeNiaIntents.validate(context, data);
      putNumber(name, (float)status);
      break;
    case "ValdeNiaIsUsual":
      putBoolean(name, data.hasValdeNia());
      break;
    case "ValdeNiaIsHoliday":
      millis = data.getStartMillis();
      // Only a start time 0 or 1 days away gets a day type from DayTypeExplorer; any other
      // distance stays UNKNOWN and stores null.
      int days = ValdeNiaIntents.daysBetween(millis, System.currentTimeMillis());
      DayType dayType = DayType.UNKNOWN;
      if (days == 0) {
        dayType = DayTypeExplorer.getInstance().getTodayDayType(context);
      } else if (days == 1) {
        dayType = DayTypeExplorer.getInstance().getTomorrowDayType(context);
      }
      // HOLIDAY gives true and WEEKDAY false; any other day type stores null.
      switch (dayType) {
      case HOLIDAY:
        putBoolean(name, true);
        break;
      case WEEKDAY:
        putBoolean(name, false);
        break;
      default:
        putBoolean(name, null);
        break;
      }
      break;
    // The three minute-based values all start from the same trigger time and differ only in the
    // ValdeNiaIntents helper applied.
    case "ValdeNiaDiffFromUsual":
      millis = ValdeNiaIntents.getTriggerMillis(context, data);
      int min = ValdeNiaIntents.minutesUntilUsualTime(context, millis);
      putNumber(name, (float)min);
      break;
    case "ValdeNiaDiffFromNext":
      millis = ValdeNiaIntents.getTriggerMillis(context, data);
      min = ValdeNiaIntents.minutesUntilAlarm(context, millis);
      putNumber(name, (float)min);
      break;
    case "ValdeNiaInterval":
      millis = ValdeNiaIntents.getTriggerMillis(context, data);
      min = ValdeNiaIntents.minutesUntil(millis);
      putNumber(name, (float) min);
      break;
    case "ValdeNiaDate":
      millis = ValdeNiaIntents.getTriggerMillis(context, data);
      int date = ValdeNiaIntents.encodeTime(millis);
      putNumber(name, (float) date);
      break;
    case "ValdeNiaLength":
      delay = data.getSentCount();
      int length = delay > 0 ? delay : ValdeNiaIntents.secondsUntil(data.getStartMillis());
      putNumber(name, (float) length);
      break;
    }
  }
}
