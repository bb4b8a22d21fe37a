/*
 * Adds BodyInfoFragment to a bare FragmentActivity and types into its fields to check the target
 * BMI text, the status text and the input filters. Each test commits the fragment with commitNow
 * so its views can be found at once, then finds them by id.
 */
package onboarding;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;

/** The health support's body data page shows the target weight's BMI while the user types. */
@RunWith(RobolectricTestRunner.class)
public class BodyInfoFragmentTest {

    @Test
    public void showsTheTargetBmiAndItsUnknownFormOnBadInput() {
        // setup() takes the activity through resume, so the fragment added next is laid out
        // straight away.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BodyInfoFragment()).commitNow();
        EditText height = activity.findViewById(R.id.heightInput);
        EditText weight = activity.findViewById(R.id.weightInput);
        EditText target = activity.findViewById(R.id.targetWeightInput);
        TextView bmi = activity.findViewById(R.id.targetWeightResult_text);
        TextView status = activity.findViewById(R.id.status_text);
        // A fresh page shows a step goal of 8000.
        assertEquals("8000", ((EditText) activity.findViewById(R.id.stepGoalInput)).getText().toString());

        height.setText("170");
        weight.setText("70");
        target.setText("63.6");
        // 63.6 kg at 1.70 m is a BMI of 22.
        assertEquals(activity.getString(R.string.body_info_bmi_is_expected_weight, 22), bmi.getText().toString());
        // A target of 63.6 below the current 70 is expected to give config_length_is_short.
        assertEquals(activity.getString(R.string.config_length_is_short), status.getText().toString());

        target.setText("75");
        // A target of 75, above the current 70, must switch the status to
        // config_length_is_last_short.
        assertEquals(activity.getString(R.string.config_length_is_last_short), status.getText().toString());

        // A leading zero is filtered out, so the height is left empty and can't be read.
        height.setText("0");
        assertEquals("", height.getText().toString());
        assertEquals(activity.getString(R.string.body_info_bmi_is_expected_weight_unknown), bmi.getText().toString());
    }

    @Test
    public void aStoredWeightLongerThanTheFieldTakesNoMoreDigits() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BodyInfoFragment()).commitNow();
        EditText weight = activity.findViewById(R.id.weightInput);
        // A stored 123.45 kg is filled in before the filters are attached, as onCreateView does.
        InputFilter[] filters = weight.getFilters();
        // With the filters removed, setText can put in more digits than they allow. The original
        // filters go back afterwards.
        weight.setFilters(new InputFilter[0]);
        weight.setText("123.45");
        weight.setFilters(filters);

        // Appending goes through the filters again. The field stays at "123.45", so the filters
        // refuse any more digits once the text is already longer than they allow.
        weight.getText().append("6");
        assertEquals("123.45", weight.getText().toString());
    }
}
