package jp.co.welrirel.android.emopar.util.app;

import app.setup.WizardControls;
import app.setup.WizardHost;
import app.setup.WizardPagerAdapter;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * Abstract base {@link android.app.Activity} for wizard-style setup flows that
 * combine a {@link ViewPager} with a {@link MobileStepper} (Back / dots / Next) navigator.
 *
 * <p>Implements {@link WizardHost} and {@link MobileStepper.StepCompleteListener}.
 * Subclasses call {@link #setupStepper} to wire the adapter,
 * navigator, and NFP-only scroll-indicator support.
 *
 * @see MobileStepper
 * @see StepperFragment
 */
public abstract class StepperActivity extends AppCompatActivity implements WizardHost, MobileStepper.StepCompleteListener {

    /** Bottom navigation bar (Back / dots / Next). */
    private MobileStepper stepper;
    /** Adapter backing the {@link #viewPager}. */
    private WizardPagerAdapter adapter;
    /** The page view hosting {@link StepperFragment} instances. */
    private ViewPager viewPager;

    /**
     * Lifecycle log hook; does nothing.
     *
     * @param message message body
     */
    private void formatLifecycleMessage(String message) {
    }

    /** @return the current page index, or {@code 0} if the pager is not yet initialised */
    private int currentPageIndex() {
        // This falls back to 0 while no pager is set.
        return this.viewPager == null ? 0 : this.viewPager.getCurrentItem();
    }

    @Override
    public WizardControls getControls() {
        return this.stepper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey("page")){
            savedInstanceState.getInt("page");
        }

        formatLifecycleMessage("onCreate , " + this.currentPageIndex());
    }

    /**
     * Intercepts the Back key: if the pager is past page 0, steps back within the wizard;
     * on page 0 the event is forwarded to {@code super}.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_BACK (4) steps back inside the wizard only when a pager exists and is past page
        // 0. Otherwise the default handling runs.
        if ((keyCode != 4) || (this.viewPager == null) || (this.viewPager.getCurrentItem() == 0)) {
            return super.onKeyDown(keyCode, event);
        }
        this.stepper.onBackRequested(false);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up goes to the stepper, which acts only on NFP, and then still to super. The
        // stepper's return value is ignored.
        this.stepper.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /** Forces focus-out on the current fragment's {@link MobileStepper.FocusListener}. */
    @Override
    protected void onPause() {
        super.onPause();
        formatLifecycleMessage("onPause");
        // onPause, onPostResume, onKeyUp and onWindowFocusChanged all dereference stepper, so
        // setupStepper must be called before these callbacks.
        stepper.focusOutCurrent();
    }

    /** Restores focus-in on the current fragment's {@link MobileStepper.FocusListener}. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        formatLifecycleMessage("onPostResume");
        stepper.focusInCurrent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int page = (this.viewPager == null) ? 0 : this.viewPager.getCurrentItem();
        formatLifecycleMessage("onSaveInstanceState");
        // The page index is saved under "page", the key onCreate checks for.
        outState.putInt("page", page);
    }

    /**
     * Re-syncs the stepper's dot count to the current adapter count and restores the
     * current step position.
     *
     * @param hasFocus {@code true} if the window gained focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Without an adapter a count of 1 is used. Because updateStepCount ignores unchanged
        // counts, the first focus gain after setup runs goToStep for the current page.
        int dotsCount = (adapter == null) ? 1:adapter.getCount();
        formatLifecycleMessage("onWindowFocusChanged , " + dotsCount);
        stepper.updateStepCount(dotsCount, this.currentPageIndex());
    }

    /**
     * Wires the stepper to the pager, registers this activity as the complete listener,
     * and on NFP attaches the window for scroll-indicator support.
     *
     * @param stepper   the {@link MobileStepper} view from the layout
     * @param adapter   the {@link WizardPagerAdapter} for this wizard
     * @param viewPager the {@link ViewPager} hosting the step fragments
     */
    protected void setupStepper(MobileStepper stepper, WizardPagerAdapter adapter, ViewPager viewPager) {
        this.stepper = stepper;
        this.adapter = adapter;
        this.viewPager = viewPager;
        // A null pager is allowed. getStepFragment then returns null, so goToStep stops at its
        // missing-fragment check.
        if(viewPager != null){
            viewPager.setAdapter(adapter);
        }
        stepper.setViewPager(viewPager);
        stepper.setOnStepCompleteListener(this);
        // On NFP the on-screen bar is hidden (GONE). Navigation runs through the window's scroll
        // indicator and the F1/F2/MENU keys instead.
        if(EditionUtility.isNfpEdition(this)){
            this.stepper.attachWindow(this.getWindow());
            this.stepper.setVisibility(View.GONE);
        }
    }
}
