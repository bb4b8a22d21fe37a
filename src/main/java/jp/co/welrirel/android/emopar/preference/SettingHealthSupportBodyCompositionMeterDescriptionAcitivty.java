/*
 * Routes to the first unmet step before the body composition meter settings: the tutorial if the
 * policy was not accepted, the main settings if the main feature is off, then health support
 * guidance if health support is off, and otherwise the meter settings. The chosen activity starts
 * with CLEAR_TOP, and this activity finishes without showing anything.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.startup.StartupHealthSupportGuidanceActivity;
import jp.co.welrirel.android.emopar.startup.StartupTutorialActivity;

public class SettingHealthSupportBodyCompositionMeterDescriptionAcitivty extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SettingHealthSupportBodyCompositionMeterDescriptionAcitivty.this);
        PreferenceStore store = new PreferenceStore(this);

        boolean p1 = pref.getBoolean("preference_acceptable_policy_agreement", false);
        boolean p2 = pref.getBoolean("preference_healthsupport_enable", false);
        boolean p3 = store.isEmoparEnabled();

        Class<?> activity;
        // The checks run in a fixed order, so an unaccepted policy wins even when both later flags
        // are off.
        if(p1 == false){
            activity = StartupTutorialActivity.class;
        }else if(p3 == false){
            activity = EmoparSettingActivity.class;
        }else if(p2 == false){
            activity = StartupHealthSupportGuidanceActivity.class;
        }else{
            activity = SettingHealthSupportBodyCompositionMeterActivity.class;
        }

        // CLEAR_TOP brings an existing instance of the target activity to the front, closing those
        // above it, instead of stacking another copy.
        Intent intent = new Intent().setClass(SettingHealthSupportBodyCompositionMeterDescriptionAcitivty.this, activity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
