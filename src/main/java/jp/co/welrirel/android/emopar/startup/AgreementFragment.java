package jp.co.welrirel.android.emopar.startup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.consent.ConsentPreferenceManager;
import app.settings.PreferenceStore;
import app.setup.WizardControls;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.StepperFragment;

/**
 * Setup step that asks the user to agree to how the app uses their data. The stepper's Next
 * agrees and Back declines: onNavigate hears which, onAgreementResult decides whether the step
 * may be left, and finishAgreement records the answer; an agreement then moves the stepper on.
 */
public class AgreementFragment extends StepperFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.agreement_fragment, container, false);
    }

    @Override
    public boolean validate(boolean isNext) {
        return onNavigate(isNext);
    }

    public boolean onNavigate(boolean checked) {
        return onAgreementResult(checked);
    }

    /**
     * True lets the stepper leave the step. An agreement with consents outstanding is recorded,
     * and finishAgreement moves on.
     */
    protected boolean onAgreementResult(boolean agreed) {
        if (agreed && ConsentPreferenceManager.getInstance(requireContext().getApplicationContext()).hasNotAgreed()) {
            finishAgreement(new PreferenceStore(requireContext().getApplicationContext()), true);
            return false;
        }
        if (!agreed) {
            finishAgreement(new PreferenceStore(requireContext().getApplicationContext()), false);
        }
        return true;
    }

    /**
     * Agreeing agrees every outstanding consent and the policy and turns emopar on again; the
     * stepper moves on once the current navigation has returned. Declining turns emopar off.
     */
    protected void finishAgreement(PreferenceStore prefs, boolean agreed) {
        if (!agreed) {
            prefs.setEmoparEnabled(false);
            return;
        }
        ConsentPreferenceManager.getInstance(requireContext().getApplicationContext()).agreeAll();
        prefs.agreeToPolicy();
        prefs.setEmoparEnabled(true);
        final WizardControls stepper = getStepper();
        new Handler(Looper.getMainLooper()).post(() -> stepper.onBackRequested(true));
    }

    protected WizardControls getStepper() {
        return getStepperHost();
    }
}
