/*
 * Shows one wizard step that collects height, current weight, target weight and a daily step goal,
 * checks them as they are typed and stores them. onCreateView fills the fields from stored data
 * when both HealthSupportSettings checks pass, installs digit filters, and attaches a focus
 * listener and a TextWatcher to each field. Each text change runs validateInputs, which parses all
 * four fields; a NumberFormatException turns the Next controls off and a clean parse turns them
 * on. saveValues writes the values only after they parse, either through the wizard's
 * validate(true) or through this screen's own next button when the host is a StepNavigator.
 * Leaving the height field after editing it can fill in the target weight for a ratio of 22.
 */
package onboarding;

import app.db.HealthDataAccessor;
import app.db.PedometerDao;

import app.device.MaterialDialogs;
import app.device.HealthSupportSettings;

import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.setup.WizardHost;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.MobileStepper;
import jp.co.welrirel.android.environment.db.data.PhysicalLogWeightData;

public class BodyInfoFragment extends Fragment implements MobileStepper.FocusListener, MobileStepper.StepValidator {
    /**
     * Formats at most two fraction digits with no trailing zeros, so 63.60 shows as "63.6" and 70
     * as "70"; it is used both for prefilled weights and for the auto-filled target.
     */
    private static final DecimalFormat weightFormat = new DecimalFormat("###.##");
    private EditText heightInput;
    private EditText weightInput;
    private EditText targetWeightInput;
    private EditText stepGoalInput;
    private TextView targetWeightResultText;
    private TextView statusText;
    private TextInputLayout heightLayout;
    private TextInputLayout weightLayout;
    private TextInputLayout targetWeightLayout;
    private TextInputLayout stepGoalLayout;
    /**
     * Set by the height watcher on every edit and cleared by the next focus change on the height
     * field, so the target weight is filled in at most once per run of edits.
     */
    private boolean targetAutoFill = false;
    /**
     * Builds the text as it would be after the edit and accepts it only if it is a whole number
     * with no leading zero, cut to 3 characters: typing "05" after "17" gives "1705", so only "0"
     * is kept and the field reads "170". A deletion has an empty source, so returning "" still
     * lets it through.
     */
    private final InputFilter heightFilter = (source, start, end, dest, dstart, dend) -> {
        Pattern pattern = Pattern.compile("^[1-9][0-9]*$");
        String destString = dest.toString();
        String newString = destString.substring(0, dstart) + source + destString.substring(dend);
        if (pattern.matcher(newString).find()) {
            if (newString.length() > 3) {
                return source.subSequence(0, source.length() - (newString.length() - 3));
            }
            return source;
        }
        return "";
    };
    /**
     * Same rule as the height filter but with a 5-character limit, so step goals run from 1 to
     * 99999.
     */
    private final InputFilter stepGoalFilter = (source, start, end, dest, dstart, dend) -> {
        Pattern pattern = Pattern.compile("^[1-9][0-9]*$");
        String destString = dest.toString();
        String newString = destString.substring(0, dstart) + source + destString.substring(dend);
        if (pattern.matcher(newString).find()) {
            if (newString.length() > 5) {
                return source.subSequence(0, source.length() - (newString.length() - 5));
            }
            return source;
        }
        return "";
    };
    /**
     * Lets dots follow a leading non-zero digit, so "63.55" passes and "063" is refused. The
     * pattern does not stop "6..3", which only fails later in Float.valueOf. Math.max keeps the
     * cut from going negative when the replaced range is smaller than the overflow.
     */
    private final InputFilter weightFilter = (source, start, end, dest, dstart, dend) -> {
        Pattern pattern = Pattern.compile("^[1-9][0-9\\.]*$");
        String destString = dest.toString();
        String newString = destString.substring(0, dstart) + source + destString.substring(dend);
        if (pattern.matcher(newString).find()) {
            if (newString.length() > 5) {
                return source.subSequence(0, Math.max(0, source.length() - (newString.length() - 5)));
            }
            return source;
        }
        return "";
    };

    /**
     * Chooses between two strings: the first for unparsable input or a target weight not above the
     * current weight, the second only when the target weight is strictly greater.
     */
    private void updateStatusText(TextView textView, boolean valid, float currentWeight, float targetWeight) {
        if (!valid) {
            textView.setText(R.string.config_length_is_short);
        } else if (currentWeight >= targetWeight) {
            textView.setText(R.string.config_length_is_short);
        } else {
            textView.setText(R.string.config_length_is_last_short);
        }
    }

    /**
     * Only wired when the host is a StepNavigator, so the cast holds. The values are saved before
     * moving to step 1, and saveValues expects every field to parse, which the watchers ensure by
     * disabling this button otherwise.
     */
    private void saveAndNavigateNext(FragmentActivity activity, View nextButton) {
        saveValues();
        ((StepNavigator) activity).navigateToStep(1);
    }

    private static void onDialogOk(DialogInterface dialog, int which) {
    }

    private void onFirstInfoClicked(View view) {
        showInfoDialog(1);
    }

    private void onSecondInfoClicked(View view) {
        showInfoDialog(2);
    }

    /**
     * Hint changes apply only on Android 12 (API S) and above, matching the only case where
     * onCreateView looks up the TextInputLayouts. On focus the floating label is shown and the
     * keyboard is opened. On blur, "afterSettings" mode keeps the label; any other mode blanks it
     * to a space and shows a placeholder in the field.
     */
    private void updateHeightHint(String mode, View v, boolean hasFocus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasFocus) {
                heightLayout.setHint(getString(R.string.config_height_text));
                heightInput.setHint(null);
                // "input_method" is the Context.INPUT_METHOD_SERVICE key.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
                imm.showSoftInput(heightInput, 0);
                heightInput.requestFocus();
            } else if (!hasFocus) {
                if (mode.equals("afterSettings")) {
                    heightLayout.setHint(getString(R.string.config_height_text));
                    heightInput.setHint(null);
                } else {
                    heightLayout.setHint(" ");
                    heightInput.setHint(R.string.config_length_from);
                }
            }
        }
    }

    private void updateWeightHint(String mode, View v, boolean hasFocus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasFocus) {
                weightLayout.setHint(getString(R.string.tool_weight_text));
                weightInput.setHint(null);
            } else if (!hasFocus) {
                if (mode.equals("afterSettings")) {
                    weightLayout.setHint(getString(R.string.tool_weight_text));
                    weightInput.setHint(null);
                } else {
                    weightLayout.setHint(" ");
                    weightInput.setHint(R.string.config_length_till);
                }
            }
        }
    }

    private void updateTargetWeightHint(String mode, View v, boolean hasFocus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasFocus) {
                targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                targetWeightInput.setHint(null);
            } else if (!hasFocus) {
                if (mode.equals("afterSettings")) {
                    targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                    targetWeightInput.setHint(null);
                } else {
                    targetWeightLayout.setHint(" ");
                    targetWeightInput.setHint(R.string.config_length_to);
                }
            }
        }
    }

    /**
     * Unlike the other fields, the step goal keeps its floating label whether focus is gained or
     * lost.
     */
    private void updateStepGoalHint(View v, boolean hasFocus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stepGoalLayout.setHint(getString(R.string.main_target_value_text));
            stepGoalInput.setHint(null);
        }
    }

    /**
     * Called with 1 or 2 from the two help buttons; each chooses a title and an HTML message that
     * Html.fromHtml renders, and the dialog has a single OK button whose handler does nothing.
     */
    private void showInfoDialog(int id) {
        FragmentActivity activity = getActivity();
        MaterialAlertDialogBuilder builder = null;
        if (id == 1) {
            android.app.Activity ctx = activity;
            builder = MaterialDialogs.createDialogBuilderWithTitleRes(ctx,
                    R.string.tool_practicing_text);
            builder.setMessage(Html.fromHtml(getString(R.string.body_info_bmi_screen_description)));
        } else if (id == 2) {
            android.app.Activity ctx = activity;
            builder = MaterialDialogs.createDialogBuilderWithTitleRes(ctx,
                    R.string.tool_nutrition_text);
            builder.setMessage(Html.fromHtml(getString(R.string.body_info_bmi_screen_message)));
        }
        builder.setPositiveButton("OK", (dialog1, which) -> onDialogOk(dialog1, which)).create().show();
    }

    /**
     * Drives the wizard's own Next control; hosts that are not a WizardHost are skipped, so the
     * standalone next button is handled separately by setButtonEnabled.
     */
    private void setNextEnabled(boolean enabled) {
        FragmentActivity activity = getActivity();
        if (activity instanceof WizardHost) {
            WizardHost wizardHost = (WizardHost) activity;
            wizardHost.getControls().setEnableNext(enabled);
        }
    }

    /**
     * Tolerates a layout with no next button, since findViewById then yields null.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Parses all four fields again and throws NumberFormatException if any is not a number, so it
     * must only run after validateInputs has passed.
     */
    private void saveValues() {
        int height = Integer.valueOf(heightInput.getText().toString()).intValue();
        // Weights are stored as integer thousandths of the entered value: "63.6" becomes 63600.
        // BigDecimal is used so the decimal text is scaled exactly before intValue drops any
        // remainder.
        BigDecimal weight1 = new BigDecimal(weightInput.getText().toString()).multiply(new BigDecimal(1000));
        BigDecimal weight2 = new BigDecimal(targetWeightInput.getText().toString()).multiply(new BigDecimal(1000));
        int stepValue = Integer.valueOf(stepGoalInput.getText().toString()).intValue();
        // Nothing is written unless this setting is on; the values are still parsed, so bad input
        // throws either way.
        if (HealthSupportSettings.isKaradamateEnabled(getActivity())) {
            android.content.Context ctx = getActivity().getApplicationContext();
            HealthDataAccessor.saveHeight(ctx, height, 11);
            HealthDataAccessor.saveWeightInput(ctx, weight1.intValue(), 11);
            // The target weight is stored together with the current weight, both in the same
            // thousandths scale.
            HealthDataAccessor.saveTargetWeight(ctx, weight1.intValue(), weight2.intValue());
            HealthDataAccessor.saveTargetValue(ctx, stepValue);
        }
    }

    /**
     * Parses height and target weight first so the ratio text can be shown, then current weight
     * for the status line, then the step goal only to check that it parses. Any parse failure,
     * including an empty field, is reported to the caller as NumberFormatException.
     */
    private void validateInputs() {
        try {
            int height = Integer.valueOf(heightInput.getText().toString()).intValue();
            float targetWeight = Float.valueOf(targetWeightInput.getText().toString()).floatValue();
            showTargetWeight(targetWeightResultText, height, targetWeight);
            float currentWeight = Float.valueOf(weightInput.getText().toString()).floatValue();
            updateStatusText(statusText, true, currentWeight, targetWeight);
            Integer.valueOf(stepGoalInput.getText().toString()).intValue();
        } catch (NumberFormatException e) {
            // A later field can fail after the ratio text was already set, so both outputs are
            // reset to their unknown state before the exception is rethrown for the caller to
            // disable Next.
            targetWeightResultText.setText(R.string.body_info_bmi_is_expected_weight_unknown);
            updateStatusText(statusText, false, 0.0f, 0.0f);
            throw e;
        }
    }

    /**
     * Enables the wizard's Next without re-checking the fields, then hides the keyboard for
     * whichever view has focus; flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    @Override
    public void onFocusExit() {
        setNextEnabled(true);
        FragmentActivity activity = getActivity();
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }
    }

    /**
     * Called when the wizard shows this step; Next is enabled only if every field currently
     * parses, and the cursor is placed in the height field.
     */
    @Override
    public void onFocusEnter() {
        boolean isValid = false;
        try {
            validateInputs();
            isValid = true;
        } catch (NumberFormatException e) {
        }
        setNextEnabled(isValid);
        if (heightInput != null) {
            heightInput.requestFocus();
        }
    }

    /**
     * Shows target weight divided by height in metres squared, rounded half up to a whole number.
     * Height 170 gives 1.700 and squared 2.890000; a target of 63.6 gives 22.007, shown as 22. A
     * height of 0 throws, like a parse failure.
     */
    private void showTargetWeight(TextView targetWeightText, int height, float targetWeight) {
        if (height == 0) {
            throw new NumberFormatException();
        }
        // The height-in-metres division keeps 3 decimals, so the divisor is exact for whole
        // centimetre heights.
        String text = getString(R.string.body_info_bmi_is_expected_weight, new Object[]{Integer.valueOf(new BigDecimal(targetWeight).divide(new BigDecimal(height).divide(new BigDecimal(100), 3, RoundingMode.HALF_EVEN).pow(2), 0, RoundingMode.HALF_UP).intValue())});
        targetWeightText.setText(text);
    }

    /**
     * Never blocks the wizard; moving forward saves, so the wizard's Next must only be enabled
     * when all fields parse.
     */
    @Override
    public boolean validate(boolean next) {
        if (next) {
            saveValues();
            return true;
        }
        return true;
    }

    /**
     * Builds the view, prefills it, and wires filters and listeners. The watchers are added only
     * after the prefill, so the prefill does not trigger them and the explicit validation at the
     * end sets the first button state.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view;
        FragmentActivity activity = getActivity();
        view = inflater.inflate(R.layout.fragment_body_info, container, false);
        heightInput = (EditText) view.findViewById(R.id.heightInput);
        weightInput = (EditText) view.findViewById(R.id.weightInput);
        targetWeightInput = (EditText) view.findViewById(R.id.targetWeightInput);
        stepGoalInput = (EditText) view.findViewById(R.id.stepGoalInput);
        targetWeightResultText = (TextView) view.findViewById(R.id.targetWeightResult_text);
        statusText = (TextView) view.findViewById(R.id.status_text);
        // The TextInputLayouts are only looked up here, so every later use of them sits behind the
        // same API S check to avoid touching null layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            heightLayout = (TextInputLayout) view.findViewById(R.id.heightLayout);
            weightLayout = (TextInputLayout) view.findViewById(R.id.weightLayout);
            targetWeightLayout = (TextInputLayout) view.findViewById(R.id.targetWeightLayout);
            stepGoalLayout = (TextInputLayout) view.findViewById(R.id.stepGoalLayout);
        }
        android.widget.Button nextButton = (android.widget.Button) view.findViewById(R.id.nextButton);
        // Prefills only when both settings allow it. Stored weights are thousandths, so 63600 is
        // divided by 1000 and formatted as "63.6"; the weights stay empty if there is no stored
        // record.
        if (HealthSupportSettings.isKaradamateEnabled(getActivity()) && HealthSupportSettings.isSkipInitialization(getActivity())) {
            PhysicalLogWeightData latest = PedometerDao.getLatestWeightData(getActivity());
            heightInput.setText(String.valueOf(HealthDataAccessor.getHeight(getActivity())));
            if (latest != null) {
                weightInput.setText(weightFormat.format(new BigDecimal(latest.getWeight()).divide(new BigDecimal(1000))));
                targetWeightInput.setText(weightFormat.format(new BigDecimal(latest.getTargetWeight()).divide(new BigDecimal(1000))));
            }
        }
        int targetValue = PedometerDao.getTargetValue(getActivity());
        // A stored goal of 0 or less is treated as unset and replaced by 8000.
        stepGoalInput.setText(targetValue > 0 ? String.valueOf(targetValue) : "8000");
        String mode = "";
        // Only a StepNavigator host gets the bottom panel and the "afterSettings" mode. In that
        // mode the floating labels stay shown after focus is lost, instead of reverting to
        // placeholder hints.
        if (activity instanceof StepNavigator) {
            view.findViewById(R.id.bottom_button_panel).setVisibility(View.VISIBLE);
            mode = "afterSettings";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                heightLayout.setHint(getString(R.string.config_height_text));
                heightInput.setHint(null);
                weightLayout.setHint(getString(R.string.tool_weight_text));
                weightInput.setHint(null);
                targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                targetWeightInput.setHint(null);
                stepGoalLayout.setHint(getString(R.string.main_target_value_text));
                stepGoalInput.setHint(null);
            }
            nextButton.setOnClickListener((button) -> saveAndNavigateNext(activity, button));
        }
        view.findViewById(R.id.body_info_bmi_help_button).setOnClickListener((btn) -> onFirstInfoClicked(btn));
        view.findViewById(R.id.body_info_rhr_help_button).setOnClickListener((btn) -> onSecondInfoClicked(btn));
        // The filters are set after the prefill, so prefilled values are not passed through them;
        // the same weight filter serves both weight fields.
        heightInput.setFilters(new InputFilter[]{heightFilter});
        weightInput.setFilters(new InputFilter[]{weightFilter});
        targetWeightInput.setFilters(new InputFilter[]{weightFilter});
        stepGoalInput.setFilters(new InputFilter[]{stepGoalFilter});
        // The lambdas need an effectively final copy of the mode chosen above.
        final String finalMode = mode;
        heightInput.setOnFocusChangeListener((v, hasFocus) -> updateHeightHint(finalMode, v, hasFocus));
        // Each watcher's onTextChanged replaces its field's focus listener, so after the first
        // edit the mode-based listener set above no longer runs for that field.
        TextWatcher heightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Marks that height was edited, so the next time the height field loses focus the
                // target weight is derived from it.
                targetAutoFill = true;
                // On blur with text, and with an edit pending, the target weight is set to 22
                // times the square of the height in metres; that setText fires the target-weight
                // watcher, which re-validates and updates the Next controls.
                heightInput.setOnFocusChangeListener((v, hasFocus) -> {
                    if (!hasFocus) {
                        if (s.toString().length() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            heightLayout.setHint(" ");
                            heightInput.setHint(R.string.config_length_from);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                heightLayout.setHint(getString(R.string.config_height_text));
                                heightInput.setHint(null);
                            }
                            // Only runs when the height field loses focus with text; the flag is
                            // cleared at the end of every focus change, so a later blur without a
                            // new edit keeps any target the user typed.
                            if (targetAutoFill) {
                                try {
                                    int height = Integer.valueOf(heightInput.getText().toString()).intValue();
                                    // Height 170 gives 22 × 170 × 170 = 635800, divided by 10000
                                    // is 63.58, and rounding to one decimal half up gives 63.6.
                                    // The BigDecimal division by 10000 always terminates, so no
                                    // MathContext is needed.
                                    BigDecimal targetWeightBig = new BigDecimal(22.0f * height * height);
                                    targetWeightBig = targetWeightBig.divide(new BigDecimal(10000));
                                    targetWeightBig = targetWeightBig.setScale(1, RoundingMode.HALF_UP);
                                    targetWeightInput.setText(weightFormat.format(targetWeightBig));
                                    float tw = Float.valueOf(targetWeightInput.getText().toString()).floatValue();
                                    // Parses the text just written so the ratio line uses the
                                    // value as shown; for 170 cm it reads 22.
                                    showTargetWeight(targetWeightResultText, height, tw);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                                        targetWeightInput.setHint(null);
                                    }
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    } else if (hasFocus) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            heightLayout.setHint(getString(R.string.config_height_text));
                            heightInput.setHint(null);
                        }
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
                        imm.showSoftInput(heightInput, 0);
                        heightInput.requestFocus();
                    }
                    // Cleared after any focus change on this field, whether or not a fill took
                    // place.
                    targetAutoFill = false;
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if Next button should be enabled
                try {
                    // Any change re-checks all four fields and mirrors the result on both this
                    // screen's button and the wizard's Next.
                    validateInputs();
                    setButtonEnabled(nextButton, true);
                    setNextEnabled(true);
                } catch (NumberFormatException e) {
                    setButtonEnabled(nextButton, false);
                    setNextEnabled(false);
                }
            }
        };
        weightInput.setOnFocusChangeListener((v, hasFocus) -> updateWeightHint(finalMode, v, hasFocus));
        TextWatcher weightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener captures the last edit's counts: count 0 means that edit only
                // removed text, so the placeholder comes back unless text remains; count above 0
                // means text was inserted, so the label stays.
                weightInput.setOnFocusChangeListener((v, hasFocus) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!hasFocus) {
                            if (count == 0) {
                                weightLayout.setHint(" ");
                                weightInput.setHint(R.string.config_length_till);
                                if (before > 0) {
                                    if (s.toString().length() == 0) {
                                        weightLayout.setHint(" ");
                                        weightInput.setHint(R.string.config_length_till);
                                    } else {
                                        weightLayout.setHint(getString(R.string.tool_weight_text));
                                        weightInput.setHint(null);
                                    }
                                }
                            } else if (count > 0) {
                                // Inserted text keeps the floating label and leaves an empty
                                // placeholder in the field.
                                weightLayout.setHint(getString(R.string.tool_weight_text));
                                weightInput.setHint("");
                            }
                        } else if (hasFocus) {
                            weightLayout.setHint(getString(R.string.tool_weight_text));
                            weightInput.setHint("");
                        }
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if Next button should be enabled
                try {
                    validateInputs();
                    setButtonEnabled(nextButton, true);
                    setNextEnabled(true);
                } catch (NumberFormatException e) {
                    setButtonEnabled(nextButton, false);
                    setNextEnabled(false);
                }
            }
        };
        targetWeightInput.setOnFocusChangeListener((v, hasFocus) -> updateTargetWeightHint(finalMode, v, hasFocus));
        TextWatcher targetWeightWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same hint rules as the current-weight field, using the target-weight label and
                // placeholder.
                targetWeightInput.setOnFocusChangeListener((v, hasFocus) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!hasFocus) {
                            if (count == 0) {
                                targetWeightLayout.setHint(" ");
                                targetWeightInput.setHint(R.string.config_length_to);
                                if (before > 0) {
                                    if (s.toString().length() == 0) {
                                        targetWeightLayout.setHint(" ");
                                        targetWeightInput.setHint(R.string.config_length_to);
                                    } else {
                                        targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                                        targetWeightInput.setHint(null);
                                    }
                                }
                            } else if (count > 0) {
                                targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                                targetWeightInput.setHint("");
                            }
                        } else if (hasFocus) {
                            targetWeightLayout.setHint(getString(R.string.main_target_weight_text));
                            targetWeightInput.setHint("");
                        }
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if Next button should be enabled
                try {
                    validateInputs();
                    setButtonEnabled(nextButton, true);
                    setNextEnabled(true);
                } catch (NumberFormatException e) {
                    setButtonEnabled(nextButton, false);
                    setNextEnabled(false);
                }
            }
        };
        stepGoalInput.setOnFocusChangeListener((v, hasFocus) -> updateStepGoalHint(v, hasFocus));
        TextWatcher stepGoalWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the last edit only removed text, the label stays if digits remain and the
                // step-count placeholder shows if the field is now empty; an edit that inserted
                // text keeps the label.
                stepGoalInput.setOnFocusChangeListener((v, hasFocus) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!hasFocus) {
                            if (count == 0) {
                                if (s.toString().length() > 0) {
                                    stepGoalLayout.setHint(getString(R.string.main_target_value_text));
                                    stepGoalInput.setHint(null);
                                } else {
                                    stepGoalLayout.setHint(" ");
                                    stepGoalInput.setHint(R.string.config_step_count);
                                    if (before > 0) {
                                        if (s.toString().length() == 0) {
                                            stepGoalLayout.setHint(" ");
                                            stepGoalInput.setHint(R.string.config_step_count);
                                        } else {
                                            stepGoalLayout.setHint(getString(R.string.main_target_value_text));
                                            stepGoalInput.setHint(null);
                                        }
                                    }
                                }
                            } else if (count > 0) {
                                stepGoalLayout.setHint(getString(R.string.main_target_value_text));
                                stepGoalInput.setHint("");
                            }
                        } else {
                            if (!hasFocus)
                                return;
                            stepGoalLayout.setHint(getString(R.string.main_target_value_text));
                            stepGoalInput.setHint("");
                        }
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if Next button should be enabled
                try {
                    validateInputs();
                    setButtonEnabled(nextButton, true);
                    setNextEnabled(true);
                } catch (NumberFormatException e) {
                    setButtonEnabled(nextButton, false);
                    setNextEnabled(false);
                }
            }
        };
        // Added after the prefill and the filters, so later edits trigger these watchers but the
        // prefill did not.
        heightInput.addTextChangedListener(heightWatcher);
        weightInput.addTextChangedListener(weightWatcher);
        targetWeightInput.addTextChangedListener(targetWeightWatcher);
        stepGoalInput.addTextChangedListener(stepGoalWatcher);

        // Initial validation to set button state
        boolean isValid = false;
        // Sets only this screen's button; the wizard's Next is set from onFocusEnter when the step
        // is shown.
        try {
            validateInputs();
            isValid = true;
        } catch (NumberFormatException e) {
            isValid = false;
        }
        setButtonEnabled(nextButton, isValid);

        return view;
    }

    /**
     * Implemented by a host that shows this screen outside the wizard; only then are the bottom
     * panel and next button used, and saving is followed by navigateToStep(1).
     */
    public interface StepNavigator {
        void navigateToStep(int stepIndex);
    }
}
