package jp.co.welrirel.android.emopar.util.app;

import app.setup.WizardControls;
import app.setup.WizardHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Abstract base {@link Fragment} for pages hosted inside a {@link StepperActivity}'s
 * pager.
 *
 * <p>Implements {@link MobileStepper.StepValidator} and {@link MobileStepper.FocusListener}.
 * The default {@link #validate} always returns {@code true}; override it for fragments
 * that require input before the wizard can advance.
 *
 * <p>{@link #getStepperHost()} gives fragments the {@link WizardControls} of the hosting
 * activity, so they can call Back/Next text setters without a direct reference to the stepper.
 *
 * <p>{@link #focused} tracks whether this fragment is currently the focused page,
 * updated via the focus-listener callbacks.
 */
public abstract class StepperFragment extends Fragment implements MobileStepper.StepValidator, MobileStepper.FocusListener {

    /** Whether this fragment is the currently focused page. */
    private boolean focused;

    /**
     * Called by {@link MobileStepper} before navigating away from this step.
     * Default always returns {@code true}; override to block navigation when
     * required input is missing.
     *
     * @param forward {@code true} if navigating to the next step
     * @return {@code true} to allow navigation, {@code false} to block it
     */
    @Override
    public boolean validate(boolean forward) {
        // Subclasses that override this also block cancel and complete, because MobileStepper asks
        // before those too.
        return true;
    }

    /** Called when this fragment loses focus — marks {@link #focused} false. */
    @Override
    public void onFocusExit() {
        // Subclasses overriding onFocusExit must call super, or isFocused stays true.
        focused = false;
    }

    /** Called when this fragment gains focus — marks {@link #focused} true. */
    @Override
    public void onFocusEnter() {
        // Subclasses overriding onFocusEnter must call super, or isFocused stays false.
        focused = true;
    }

    /**
     * Returns the {@link WizardControls} from the hosting {@link WizardHost},
     * or an {@link EmptyStepper} no-op if there is no such host.
     *
     * @return hosting stepper controls, or a no-op implementation
     */
    protected WizardControls getStepperHost() {
        FragmentActivity activity = getActivity();
        // When getActivity() is null or not a WizardHost, a new no-op instance is returned on each
        // call. Text and enable calls are then silently dropped.
        return (activity != null && (activity instanceof WizardHost)) ? ((WizardHost)activity).getControls() : new EmptyStepper();
    }

    /** @return {@code true} if this fragment is currently the focused page in the host stepper */
    protected boolean isFocused() {
        return this.focused;
    }

    /** No-op {@link WizardControls} used when the fragment has no stepper host. */
    private class EmptyStepper implements WizardControls {
        @Override
        public void setTextBack(String text) {
        }

        @Override
        public void setTextNext(String text) {
        }

        @Override
        public void setEnableNext(boolean enabled) {
        }

        @Override
        public void setEnableBack(boolean enabled) {
        }

        @Override
        public boolean onBackRequested(boolean forward) {
            // false reports that no navigation took place.
            return false;
        }
    }
}
