/*
 * Handles integer events from the dispatcher. A value below 10, with health support available and
 * enabled, publishes the latest stored weight divided by 1000 into preferences, raises priority to
 * HIGH with 75 and commits the diet tracker's temporary values. Every other event hides the agent,
 * and so do start, stop, message output and health support being turned off. onResume registers
 * the dispatcher and preference listeners, and onReset removes both.
 */
package jp.co.welrirel.android.emopar.brain.planner.healthsupport;

import app.db.HealthDataAccessor;
import app.citycode.DietTracker;
import app.device.HealthSupportSettings;
import app.environment.listener.IntEventListener;
import app.environment.listener.StartStopListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import settings.AppPreferences;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BodyWeightUserInputReplyPlanner extends AbstractSpeechAgent implements IntEventListener, StartStopListener {

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, and the same
     * instance must be passed to unregister in onReset.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        onPreferenceChanged(sharedPreferences, key);
    };

    @Override
    public void onMessage(OutputType output) {
        super.onMessage(output);
        // Once its message is output, the agent hides until the next qualifying event.
        setPriority(SpeechPriority.INVISIBLE);
    }

    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for any key and can only lower priority; turning support back on does not raise it.
        if (!HealthSupportSettings.isHealthSupportEnabled(getAppContext())) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
    }

    @Override
    public void onStart() {
        setPriority(SpeechPriority.INVISIBLE);
    }

    @Override
    public String getAgentName() {
        return "BodyWeightUserInputReply";
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerListener(this, new Handler());
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * 10未満のイベントを受け取ったら入力された体重を設定する
     */
    @Override
    public void onIntEvent(int value) {
        if (value >= 10) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        if (!(HealthSupportSettings.isHealthSupportAvailable(getAppContext()) && HealthSupportSettings.isHealthSupportEnabled(getAppContext()))) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // setMaximumFractionDigits overrides the single decimal in the pattern, so 65432 becomes
        // 65.432 and is shown as 65.43.
        DecimalFormat format = new DecimalFormat("#.#");
        format.setMaximumFractionDigits(2);
        BigDecimal bodyWeight = new BigDecimal(HealthDataAccessor.getLatestWeight(getAppContext()));
        // Division by 1000 always terminates, so divide without a scale cannot throw here.
        bodyWeight = bodyWeight.divide(new BigDecimal(1000));

        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("KEY_USERINPUT_BODYWEIGHT", format.format(bodyWeight));
        prefs.putString("KEY_USERINPUT_ROUTE", "Manual");

        prefs.putInt("KEY_WEIGHTMEMO_GADGET_MODE", 1);
        prefs.putString("KEY_WEIGHTMEMO_WEIGHT", format.format(bodyWeight));

        setPriorityWithValue(SpeechPriority.HIGH, 75);

        DietTracker.commitTempValues(getAppContext());
    }

    @Override
    public void onReset() {
        super.onReset();

        getDispatcher().unregisterListener(this);
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onStop() {
        setPriority(SpeechPriority.INVISIBLE);
    }
}
