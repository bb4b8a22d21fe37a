package jp.co.welrirel.android.emopar.util.app;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.setup.WizardControls;
import app.setup.WizardPagerAdapter;
import app.util.DebugLog;

import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * Wizard-style navigation bar (Back / Step-dots / Next) used in multi-step
 * setup flows.
 *
 * <p>Works alongside {@link StepperFragment} and {@link StepperActivity}.
 * Subclasses override {@link #createDots} and {@link #updateDots} to customise
 * the dot indicator appearance.
 *
 * <p>{@link FocusState} guards against redundant {@link FocusListener} callbacks.
 */
public class MobileStepper extends LinearLayout implements WizardControls {

    /** Zero-based index of the currently active step (-1 before first {@code goToStep} call). */
    private int currentStep = -1;
    /** Total number of steps in the wizard. */
    private int stepCount = 0;
    /** Container for the page-indicator dot views. */
    private LinearLayout dotsLayout;
    /** Left-hand "Back" button. */
    private Button backButton;
    /** Right-hand "Next" button. */
    private Button nextButton;
    /** Visibility used for the back button on the first step. */
    private int backVisibility = INVISIBLE;

    private ViewPager viewPager;
    private StepCompleteListener stepCompleteListener;
    private StepCancelListener stepCancelListener;
    /** Tracks focus state to prevent duplicate onFocusEnter/onFocusExit callbacks. */
    private final FocusState focusState = new FocusState();

    /**
     * Creates the stepper and inflates its child views.
     *
     * @param context app context
     * @param attrs   XML attribute set from layout inflation
     */
    public MobileStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Applies the design text size and specified horizontal margins to a button.
     *
     * @param button     the button widget
     * @param marginLeft  start margin in pixels, or null to leave unchanged
     * @param marginRight end margin in pixels, or null to leave unchanged
     */
    private void setButtonMargins(Button button, Integer marginLeft, Integer marginRight) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(2131165727));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        if(marginLeft != null){
            params.setMarginStart(marginLeft);
        }
        if(marginRight != null){
            params.setMarginEnd(marginRight);
        }
        button.setLayoutParams(params);
    }

    /**
     * Resolves the fragment at {@code index} via the {@link WizardPagerAdapter}.
     *
     * @param index zero-based step index
     * @return the fragment, or {@code null} if not attached or adapter is not a WizardPagerAdapter
     */
    private Fragment getStepFragment(int index) {
        if(viewPager == null) return null;

        PagerAdapter adapter = viewPager.getAdapter();
        if(!(adapter instanceof WizardPagerAdapter)) return null;

        WizardPagerAdapter fragmentAdapter = (WizardPagerAdapter)adapter;
        return fragmentAdapter.getFragmentOrNull(this.viewPager, index);
    }

    /**
     * Inflates the stepper layout into this {@link LinearLayout} and
     * caches view references.
     *
     * @param context app context
     */
    private void initViews(Context context) {
        // The tracker is seeded with step -1, unfocused, to match currentStep. Its first
        // comparison is then against the real initial state instead of the default step 0.
        focusState.updateFocus(currentStep, false);
        // Passing this as the root attaches the inflated views directly under this LinearLayout.
        inflate(context, 2131558673, this);
        dotsLayout = findViewById(2131362786);

        nextButton = findViewById(2131362701);
        backButton = findViewById(2131361899);

        // Both buttons share one listener. onButtonClicked dispatches on the same view ids looked
        // up here.
        OnClickListener clickListener = v -> MobileStepper.this.onButtonClicked(v);
        nextButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
    }

    /**
     * Returns whether the button labels together take more than 70% of the screen width.
     *
     * @return {@code true} if the button margins should be reduced
     */
    private boolean shouldStackButtons() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Float division, no truncation. Example: labels of 400 and 380 px on a 1080 px screen
        // give 780/1080 ≈ 0.72, which is above 0.7, so true.
        float textWidthRatio = (measureButtonText(backButton) + measureButtonText(nextButton)) / screenWidth;
        return 0.7 < textWidthRatio;
    }

    /**
     * Dispatches a back/next-button click to {@link #onBackRequested}.
     *
     * @param view the clicked button
     */
    private void onButtonClicked(View view) {
        switch(view.getId()) {
            // This is the back button id from initViews. The next button, below, passes true.
            case 2131361899:
                this.onBackRequested(false);
                break;
            case 2131362701:
                this.onBackRequested(true);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the pixel width of a button's current text.
     *
     * @param button the button to measure
     * @return text width in pixels
     */
    private float measureButtonText(Button button) {
        Paint paint = button.getPaint();
        String text = (String) button.getText();
        return paint.measureText(text);
    }


    /**
     * Advances (or retreats) the wizard to {@code targetStep}, updating:
     * <ul>
     *   <li>dot indicator highlight</li>
     *   <li>back-button visibility</li>
     *   <li>next-button label (changes on the last step)</li>
     *   <li>scroll-indicator text via {@link ScrollIndicatorHelper}</li>
     *   <li>{@link FocusListener} callbacks on the outgoing and incoming fragments</li>
     *   <li>{@link ViewPager#setCurrentItem}</li>
     * </ul>
     *
     * <p>If {@code targetStep} is beyond the last step, focuses out the current fragment
     * and fires the {@link StepCompleteListener}; if {@code targetStep} is negative,
     * fires the {@link StepCancelListener}.
     *
     * @param targetStep destination step index
     * @return {@code true} if the pager moved to the step
     */
    private boolean goToStep(int targetStep) {
        // A negative target only fires the cancel listener. Focus, currentStep and the pager are
        // left unchanged.
        if(targetStep < 0){
            if(stepCancelListener != null){
                stepCancelListener.onStepCancel();
            }
            return false;
        }
        else if(stepCount <= targetStep){
            // Past the last step, the current fragment is focused out and the complete listener
            // fires. currentStep then moves past the end while the pager stays where it is.
            Fragment fragment = getStepFragment(currentStep);
            DebugLog.debugLog("MobileStepper", "Focus out " + fragment);
            if(focusState.updateFocus(currentStep, false) && fragment != null && (fragment instanceof FocusListener)){
                ((FocusListener) fragment).onFocusExit();
            }

            if(stepCompleteListener != null){
                stepCompleteListener.onStepComplete();
            }
            currentStep = targetStep;
            return false;
        }

        Fragment fragment = getStepFragment(targetStep);
        // A fragment the adapter cannot supply aborts the move before any UI changes. currentStep
        // is kept.
        if(fragment == null){
            DebugLog.debugLog("MobileStepper", "Focus fail! next fragment is null. " + targetStep);
            return false;
        }

        // 最初のスクリーンの時は戻るボタンの表示をbackVisibilityに従う
        backButton.setVisibility(targetStep == 0 ? backVisibility : View.VISIBLE);

        // The same resource id drives the button label and indicator region 2, so both always show
        // the same text.
        int textResourceId;
        // 一番最後のステップの時は完了にする
        if(targetStep == stepCount - 1){
            textResourceId = 2131887951;
        }
        else{
            textResourceId = 2131887958;
        }
        nextButton.setText(textResourceId);

        // window is set only by attachWindow. Without it, the scroll indicator is not updated.
        if(window != null){
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            String backText = (targetStep == 0) ? "" : this.getContext().getString(2131887950);
            // Region 1 is back and region 2 is next, matching setEnableBack/Next and attachWindow.
            // The back text is empty on the first step.
            scrollIndicatorHelper.setText(1, backText);
            scrollIndicatorHelper.setTextResource(2, textResourceId);
            scrollIndicatorHelper.setText(0, "");
            scrollIndicatorHelper.setEnabled(0, false);
            scrollIndicatorHelper.apply();
        }

        // Both buttons are re-enabled on every move, before the focus-in callback below. A
        // fragment that wants Next disabled must do so in onFocusEnter or later.
        setEnableNext(true);
        setEnableBack(true);

        if(dotsLayout != null){
            // This must run before currentStep is reassigned so the outgoing index is still
            // available. On the first move it is -1.
            updateDots(dotsLayout, currentStep, targetStep);
        }
        Fragment previousFragment = getStepFragment(currentStep);
        DebugLog.debugLog("MobileStepper", "Focus out " + previousFragment);
        // Order: the old step focuses out, then the pager moves, then the new step focuses in.
        if(focusState.updateFocus(currentStep, false) && previousFragment != null && (previousFragment instanceof FocusListener)){
            ((FocusListener)previousFragment).onFocusExit();
        }

        // This is assigned before the focus-in so that FocusState records the new step.
        currentStep = targetStep;

        if(viewPager != null){
            viewPager.setCurrentItem(targetStep);
        }

        DebugLog.debugLog("MobileStepper", "Focus in " + fragment);
        // fragment was null-checked above, so only the FocusState and type checks remain.
        if(focusState.updateFocus(currentStep, true) && (fragment instanceof FocusListener)) {
            ((FocusListener)fragment).onFocusEnter();
        }

        return true;
    }


    /**
     * Handles a back or next button press.
     * If a {@link StepValidator}-holding fragment is active, {@link StepValidator#validate}
     * is called first; navigation is blocked if it returns {@code false}.
     *
     * @param isNext {@code true} for Next, {@code false} for Back
     * @return {@code true} if navigation was allowed and executed
     */
    @Override
    public boolean onBackRequested(boolean isNext) {
        // The current step may veto both directions, including the cancel and complete cases that
        // goToStep fires.
        Fragment fragment = getStepFragment(currentStep);
        if(fragment != null && (fragment instanceof StepValidator)){
            if (!((StepValidator) fragment).validate(isNext)) {
                return false;
            }
        }
        // Example: Back on step 0 targets -1 and fires the cancel listener. Next on step
        // stepCount-1 targets stepCount and fires the complete listener.
        int targetStep = isNext ? currentStep + 1 : currentStep - 1;
        return goToStep(targetStep);
    }

    /**
     * This sets the initial indicator state: back in region 1 and next in region 2 are enabled,
     * and regions 0, 3 and 4 are blank and disabled. Call it before steps change, or goToStep
     * skips the indicator.
     */
    public void attachWindow(Window window) {
        this.window = window;
        ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
        scrollIndicatorHelper.setTextResource(1, 2131887950);
        scrollIndicatorHelper.setEnabled(1, true);
        scrollIndicatorHelper.setTextResource(2, 2131887958);
        scrollIndicatorHelper.setEnabled(2, true);
        scrollIndicatorHelper.setText(0, "");
        scrollIndicatorHelper.setEnabled(0, false);
        scrollIndicatorHelper.setText(3, "");
        scrollIndicatorHelper.setEnabled(3, false);
        scrollIndicatorHelper.setText(4, "");
        scrollIndicatorHelper.setEnabled(4, false);
        scrollIndicatorHelper.apply();
    }
    private Window window;

    /**
     * Called by {@link #goToStep} to update dot appearance for the outgoing
     * ({@code index}) and incoming ({@code targetStep}) positions.
     * Default implementation does nothing; subclasses override for custom dot styles.
     *
     * @param container parent container of the dot views
     * @param index     previously active step index
     * @param targetStep newly active step index
     */
    protected void updateDots(LinearLayout container, int index, int targetStep) {
    }

    /**
     * Forces a focus-out on the current fragment's {@link FocusListener}.
     * Called by {@link StepperActivity#onPause()}.
     */
    public void focusOutCurrent() {
        // FocusState suppresses a repeat. Example: after goToStep has already focused out this
        // step, onPause fires nothing.
        Fragment fragment = getStepFragment(currentStep);
        DebugLog.debugLog("MobileStepper", "Focus out " + fragment);
        if(focusState.updateFocus(currentStep, false) && fragment != null && (fragment instanceof FocusListener)){
            ((FocusListener) fragment).onFocusExit();
        }
    }

    /**
     * Forces a focus-in on the current fragment's {@link FocusListener}.
     * Called by {@link StepperActivity#onPostResume()} to restore focus after resume.
     */
    public void focusInCurrent() {
        Fragment fragment = getStepFragment(currentStep);
        DebugLog.debugLog("MobileStepper", "Focus in " + fragment);
        // No callback fires if this step is already recorded as focused, such as on a resume with
        // no pause before it.
        if(focusState.updateFocus(currentStep, true) && fragment != null && (fragment instanceof FocusListener)){
            ((FocusListener) fragment).onFocusEnter();
        }
    }

    /**
     * Populates {@code container} with {@code count} dot indicator views.
     * Default implementation does nothing; subclasses add one view per step.
     *
     * @param container target layout for the dot views
     * @param count     total number of steps
     */
    protected void createDots(LinearLayout container, int count) {
    }

    /**
     * Called by {@link StepperActivity#onWindowFocusChanged} to rebuild the dot
     * indicator. Only rebuilds dots if the step count actually changed, then moves
     * to the given step.
     *
     * @param count total number of steps in the adapter
     * @param index current active step index to restore
     */
    public void updateStepCount(int count, int index) {
        // Repeated calls with an unchanged or zero count do nothing. Only a real change rebuilds
        // the dots and re-runs goToStep.
        if(this.stepCount != count && count > 0){
            this.stepCount = count;
            if(dotsLayout != null){
                createDots(dotsLayout, count);
            }
            goToStep(index);
        }
    }

    /**
     * Looks up the current fragment on NFP editions and does not handle the event.
     *
     * @return {@code false}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the event unhandled, so it continues to the activity.
        if(EditionUtility.isNfpEdition(this.getContext())){
            getStepFragment(currentStep);
        }
        return false;
    }

    /**
     * Maps MENU/F1 key-up events to back and F2 key-up events to next via
     * {@link #onBackRequested} on NFP editions, when the matching scroll indicator is enabled.
     *
     * @return {@code false}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(EditionUtility.isNfpEdition(this.getContext())){
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            switch (keyCode) {
                // KEYCODE_MENU (82) and KEYCODE_F1 (131) act as back, and KEYCODE_F2 (132) as
                // next. Each acts only while its indicator region is enabled, so the keys follow
                // setEnableBack/setEnableNext.
                case 82:
                case 131:
                    if(scrollIndicatorHelper.isEnabled(1) == true){
                        onBackRequested(false);
                    }
                    break;
                case 132:
                    if(scrollIndicatorHelper.isEnabled(2) == true){
                        onBackRequested(true);
                    }
                    break;
                default :{
                    getStepFragment(currentStep);
                }
            }

        }
        return false;
    }

    /**
     * Enables or disables the back button and the corresponding scroll-indicator region.
     *
     * @param enabled {@code true} to enable navigation back
     */
    @Override
    public void setEnableBack(boolean enabled) {
        DebugLog.debugLog("MobileStepper", "setEnableBack:" + enabled);
        backButton.setEnabled(enabled);

        if(window != null){
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            scrollIndicatorHelper.setEnabled(1, enabled);
            scrollIndicatorHelper.apply();
        }

    }

    /**
     * Enables or disables the next button and the corresponding scroll-indicator region.
     *
     * @param enabled {@code true} to enable navigation forward
     */
    @Override
    public void setEnableNext(boolean enabled) {
        DebugLog.debugLog("MobileStepper", "setEnableNext:" + enabled);
        nextButton.setEnabled(enabled);

        if(window != null){
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            scrollIndicatorHelper.setEnabled(2, enabled);
            scrollIndicatorHelper.apply();
        }
    }

    /** Registers the listener to be notified if the user presses Back on the first step. */
    public void setOnStepCancelListener(StepCancelListener stepCancelListener) {
        this.stepCancelListener = stepCancelListener;
    }

    /** Registers the listener to be notified when the user presses Next after the last step. */
    public void setOnStepCompleteListener(StepCompleteListener stepCompleteListener) {
        this.stepCompleteListener = stepCompleteListener;
    }

    /**
     * Sets the back button label and adjusts the button margins when the labels are too wide.
     *
     * @param text label string
     */
    @Override
    public void setTextBack(String text) {
        backButton.setText(text);
        // An empty label skips the width check. Once zeroed, the margins stay zero for later
        // labels too.
        if((0 < text.length()) && shouldStackButtons()){
            setButtonMargins(backButton, 0, null);
            setButtonMargins(nextButton, null, 0);
        }
        if(window != null){
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            scrollIndicatorHelper.setText(1, text);
            scrollIndicatorHelper.apply();
        }
    }

    /**
     * Sets the next button label and updates the scroll-indicator text.
     *
     * @param text label string
     */
    @Override
    public void setTextNext(String text) {
        nextButton.setText(text);
        if(window != null) {
            ScrollIndicatorHelper scrollIndicatorHelper = ScrollIndicatorHelper.of(window);
            scrollIndicatorHelper.setText(2, text);
            scrollIndicatorHelper.apply();
        }
    }

    /**
     * Provides the linked {@link ViewPager} to this stepper.
     *
     * @param viewPager the active ViewPager instance
     */
    public void setViewPager(ViewPager viewPager){
        this.viewPager = viewPager;
    }

    /**
     * Tells the stepper whether the first back button should be visible.
     * {@code false} keeps it INVISIBLE (taking up layout space) rather than GONE.
     *
     * @param visibility {@code true} to show the back button on the first step
     */
    public void setVisibilityFirstBack(boolean visibility) {
        // This takes effect on the next goToStep to step 0, not immediately.
        backVisibility = visibility ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Tracks the currently focused step and whether {@link FocusListener} callbacks
     * should fire, preventing double-fire on state changes.
     */
    private class FocusState {
        private int step;
        private boolean focused;

        /**
         * Updates the focus state.
         *
         * @param newStep  index of the currently active step
         * @param newFocus whether the step should receive focus
         * @return {@code true} if a {@link FocusListener} callback should fire
         *         (false when called with the same arguments twice in a row)
         */
        public boolean updateFocus(int newStep, boolean newFocus) {
            // Example: updateFocus(2, true) twice in a row returns true, then false. A following
            // updateFocus(2, false) returns true. The state is stored even when nothing changed.
            boolean changed = true;
            if( step == newStep && newFocus == focused ){
                DebugLog.debugLog("MobileStepper", "Focus at fragment" + newStep + " is already focus " + newFocus);
                changed = false;
            }
            step = newStep;
            focused = newFocus;
            return changed;
        }
    }

    /**
     * Implemented by step fragments that need to veto navigation.
     * The stepper calls {@link #validate} before advancing or retreating.
     */
    public interface StepValidator {
        /**
         * @param isNext {@code true} for Next navigation, {@code false} for Back
         * @return {@code true} to allow navigation, {@code false} to block it
         */
        boolean validate(boolean isNext);
    }

    /**
     * Implemented by step fragments that want to be notified of focus transitions
     * from the stepper.
     */
    public interface FocusListener {
        /**
         * Called when the step loses focus.
         */
        void onFocusExit();

        /**
         * Called when the step gains focus.
         */
        void onFocusEnter();
    }

    /** Callback fired when the user presses the Back button on the first step. */
    public interface StepCancelListener {
        void onStepCancel();
    }

    /** Callback fired when the user presses Next after completing all steps. */
    public interface StepCompleteListener {
        void onStepComplete();
    }
}
