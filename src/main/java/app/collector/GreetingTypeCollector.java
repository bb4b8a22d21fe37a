/*
 * Translates the greeting type stored as an integer under GreetingDataKey in AppPreferences into a
 * string label for GreetingType, comparing it with each GreetingType enum value in turn.
 */
package app.collector;

import greeting.GreetingModule.GreetingType;
import settings.AppPreferences;

public class GreetingTypeCollector extends AbstractDataCollector {

  public GreetingTypeCollector() {
    addVariable(ValueType.String, "GreetingType");
  }

  @Override
  void loadVariable(String name, String... options) {
    // The requested name is not checked, so any call writes GreetingType.
    AppPreferences pref = AppPreferences.getInstance();
    int value = pref.getInt("GreetingDataKey");
    if (value == GreetingType.Morning.getValue()) {
      putString("GreetingType", "Morning");
    } else if (value == GreetingType.BeforeGoOut.getValue()) {
      putString("GreetingType", "Getout");
    } else if (value == GreetingType.ReturnHome.getValue()) {
      putString("GreetingType", "ReturnHome");
    } else if (value == GreetingType.BeforeSleep.getValue()) {
      putString("GreetingType", "Night");
    } else if (value == GreetingType.DayTime.getValue()) {
      putString("GreetingType", "Day");
    } else {
      putString("GreetingType", "None");
    }
  }
}
