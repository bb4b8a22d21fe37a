/*
 * A ListPreference for the widget text color whose choices come from two string-array resources.
 * Every constructor calls initEntries, which loads those choices and sets "0" as the default
 * value. setValue also logs the value and calls notifyChanged, and getIntValue parses the
 * persisted string as an int.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import java.util.ArrayList;
import java.util.List;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;

public class WidgetTextColorPreference extends ListPreference {

  public WidgetTextColorPreference(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initEntries();
  }

  public WidgetTextColorPreference(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initEntries();
  }

  public WidgetTextColorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initEntries();
  }

  public WidgetTextColorPreference(Context context) {
    super(context);
    initEntries();
  }

  private void initEntries() {
    final String[] entries = getContext().getResources().getStringArray(R.array.entries_widget_text_color);
    final String[] entryValues = getContext().getResources().getStringArray(R.array.entryvalues_widget_text_color);
    List<String> entryList = new ArrayList<>();
    List<String> entryValueList = new ArrayList<>();
    // The default "0" matches the fallback that getIntValue uses when nothing is persisted.
    setDefaultValue("0");
    int i = 0;
    // Labels and values are paired by index. The value array needs at least as many items as the
    // label array, and any extra values are dropped.
    for (String entry : entries) {
      entryList.add(entry);
      entryValueList.add(entryValues[i++]);
    }
    setEntries(entryList.toArray(new CharSequence[entryList.size()]));
    setEntryValues(entryValueList.toArray(new CharSequence[entryValueList.size()]));
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);
    DebugLog.debugLog("WidgetTextColorPreference", "setValue:" + value);
    // Calls notifyChanged so the displayed preference refreshes right after the new value is
    // stored.
    notifyChanged();
  }

  public int getIntValue() {
    // Returns 0 when nothing is persisted; a stored value that is not an integer makes parseInt
    // throw NumberFormatException.
    return Integer.parseInt(getPersistedString("0"));
  }
}
