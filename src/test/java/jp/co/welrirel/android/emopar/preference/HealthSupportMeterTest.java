/*
 * Drives the body composition meter settings screen under Robolectric: each test builds the
 * activity, idles the main looper so its preference fragment is attached, then acts on the
 * registered-meter checkbox. The first test seeds a registration flag in the default preferences
 * and a device address, model and user name in a private preferences file. It checks the summary
 * built from them, accepts the release dialog, and checks that the checkbox, the address and the
 * summary are cleared. The second test leaves nothing registered, switches the Bluetooth adapter
 * off and checks that ticking the box starts the system request to enable Bluetooth instead.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The body composition meter settings: the registered meter's summary, its release, and Bluetooth asked for first. */
@RunWith(RobolectricTestRunner.class)
public class HealthSupportMeterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper first so the fragment transaction posted during setup has run;
     * otherwise findFragmentById on the content container could still find nothing.
     */
    private SettingHealthSupportBodyCompositionMeterActivity.MeterSettingsFragment open(SettingHealthSupportBodyCompositionMeterActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingHealthSupportBodyCompositionMeterActivity.MeterSettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void registeredMeterIsShownAndItsReleaseForgetsTheDevice() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preference_healthsupport_bodycompositionmeter_registered", true).apply();
        SharedPreferences ble = app.getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE);
        ble.edit().putString("BLE_ADDR", "00:11:22:33:44:55").putString("BLE_MODELNAME", "BC-768")
                .putString("BLE_USERNAME", "Taro").apply();
        SettingHealthSupportBodyCompositionMeterActivity activity =
                Robolectric.buildActivity(SettingHealthSupportBodyCompositionMeterActivity.class).setup().get();
        SettingHealthSupportBodyCompositionMeterActivity.MeterSettingsFragment fragment = open(activity);
        CheckBoxPreference meter = fragment.findPreference("preference_healthsupport_bodycompositionmeter_registered");
        assertEquals("BC-768 を Taro さんで使っています", meter.getSummary().toString());

        // The listener returns false, so the box stays ticked until the confirmation dialog tagged
        // UNREGIST_BLE, added as a child fragment and shown after the next idle, is accepted.
        assertFalse(meter.callChangeListener(false));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("UNREGIST_BLE");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(meter.isChecked());
        // Accepting the release clears the registration flag and also removes the stored device
        // address from the private preferences file.
        assertNull(ble.getString("BLE_ADDR", null));
        assertEquals(app.getString(R.string.healthcare_measure_not_registered), meter.getSummary().toString());
    }

    @Test
    public void registeringWithBluetoothOffAsksToTurnItOn() {
        SettingHealthSupportBodyCompositionMeterActivity activity =
                Robolectric.buildActivity(SettingHealthSupportBodyCompositionMeterActivity.class).setup().get();
        CheckBoxPreference meter = open(activity).findPreference("preference_healthsupport_bodycompositionmeter_registered");
        assertEquals(app.getString(R.string.healthcare_measure_not_registered), meter.getSummary().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the change is refused and the activity starts the system
        // enable-Bluetooth request for a result instead of registering.
        assertFalse(meter.callChangeListener(true));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
