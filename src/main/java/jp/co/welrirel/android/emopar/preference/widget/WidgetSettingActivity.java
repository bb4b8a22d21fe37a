/*
 * Hosts the widget settings screen. The activity places a SettingsFragment, inflated from
 * R.xml.widget_preference, in its content area. The fragment opens a SpeakChoiceDialog keyed by
 * the preference key for a WidgetTextColorPreference and leaves other preference types to the
 * default dialogs. The Up button finishes the activity.
 */
package jp.co.welrirel.android.emopar.preference.widget;

import app.device.AppThemeKt;
import app.speak.dialog.SpeakChoiceDialog;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;

import jp.co.welrirel.android.emopar.R;

public class WidgetSettingActivity extends androidx.appcompat.app.AppCompatActivity {

  public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.widget_preference, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
      if (preference instanceof WidgetTextColorPreference) {
        final SpeakChoiceDialog dialog = SpeakChoiceDialog.newInstance(
            preference.getKey());
        // Links the dialog back to this fragment with request code 0.
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(),
            WidgetSettingActivity.class.getSimpleName());
        // Returning here skips super, so the stock ListPreference dialog is not shown as well.
        return;
      }
      super.onDisplayPreferenceDialog(preference);
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only on first creation; after re-creation the fragment manager restores the existing
    // fragment, so adding another would stack a duplicate.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(android.R.id.content, new SettingsFragment())
          .commit();
    }
    AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
