/*
 * Builds one page of a five-page startup tutorial, picked by the number argument 0 to 4. It fills
 * the shared title and text views, adds page-specific buttons, and draws illustrations whose
 * positions are worked out from dimension resources and a static screen size. Page 0's button runs
 * the requirement checks and then the runtime-permission flow through child dialog fragments. Page
 * 4 offers a continue button with an exit animation that launches StartupStartActivity, and an
 * optional decline button. Progress is reported through TutorialActionListener.onStepFinished with
 * code 0, 1 or 2. showTutorialPage adds and animates a page's illustration, onCreateView redraws
 * it without animation once animationsStarted is set, and onResume clears any leftover animation
 * state.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.EmoparRegionChecker;
import app.device.PermissionUtils;
import app.device.RootDetector;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;
import app.permission.dialog.PinWidgetDialog;
import app.home.ToastHelper;
import indicator.ScrollIndicatorHelper;
import app.settings.PreferenceStore;
import app.vellanix.VellaNixFacade;
import app.setup.ArcView;
import app.util.DebugLog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.StorageAccessHelper;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class StartupTutorialFragment extends Fragment implements PermissionRationaleFragment.DismissListener, AppSettingsFragment.SettingsListener, LoaderManager.LoaderCallbacks {
    private static final String TAG = "StartupTutorialFragment";
    /**
     * The show methods look up an existing child dialog by these tags and return early if one is
     * found, so repeated taps show at most one of each dialog.
     */
    private static final String PERMISSION_REQUEST_DIALOG_TAG = "permissionRequestDialog";
    private static final String WIDGET_PREVIEW_DIALOG_TAG = "widgetDescriptionDialog";
    private static final String PERMISSION_NOT_GRANTED_DIALOG_TAG = "permissionNotGrantedDialog";
    /**
     * dismissProgressDialog finds the progress dialog among the child fragments by this tag.
     */
    private static final String PROGRESS_DIALOG_TAG = "progressDialogTag";

    public static final int generatedViewId = View.generateViewId();

    /**
     * Passed to the rationale dialog, and the code that onRequestPermissionsResult matches.
     */
    private static final int REQUEST_CHECK_PERMISSION = 20;
    /**
     * Passed to AppSettingsFragment, and matched in onActivityResult to re-check permissions on
     * return.
     */
    private static final int REQUEST_OPEN_APP_SETTINGS = 30;
    /**
     * Matched in onActivityResult, where the result is handed to sdCardAccessHelper.
     */
    private static final int REQUEST_SDCARD_ACCESS = 1001;
    /**
     * The only loader id onCreateLoader accepts. onDestroyView destroys it.
     */
    private static final int LOADER_ACCESS_STORAGE = 10;

    /**
     * Starts true so the first tap on the permission button always opens the rationale dialog,
     * even though shouldShowRationale reports false before any request. That tap clears the flag,
     * so later taps where no rationale is offered open the settings dialog instead.
     */
    private boolean permissionRequestShown = true;
    /**
     * Read from the arguments in onCreate. newInstance stores only the page number, so this stays
     * false and widgetProvider stays null unless the bundle carries the widget extras.
     */
    private boolean fromWidget;
    private String widgetProvider;

    /**
     * Set only by newInstance. A fragment recreated through the no-argument constructor has a null
     * listener, and every notification then does nothing. Each call is synchronized on the
     * listener object, so instances sharing one listener report one at a time.
     */
    private TutorialActionListener listener;

    private StorageAccessHelper sdCardAccessHelper;

    private boolean loading;

    /**
     * Fragments need a public no-argument constructor for recreation. Creating the helper here
     * means it exists on that path too, not only after newInstance.
     */
    public StartupTutorialFragment() {
        sdCardAccessHelper = new StorageAccessHelper();
    }

    /**
     * The codes passed in are 0 when continue starts the exit animation on page 4, 1 when decline
     * is pressed on page 4 after the feature is disabled, and 2 when the permissions or the
     * storage access are satisfied.
     */
    public interface TutorialActionListener {
        void onStepFinished(int type);
    }

    /**
     * dismissAllowingStateLoss is used because this runs from onDestroyView and from loader
     * callbacks, which can come after the state is saved. There, a plain dismiss would throw an
     * IllegalStateException. If no dialog is showing, nothing happens.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment pd =
            (ProgressDialogFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);

        if (pd != null) {
            pd.dismissAllowingStateLoss();
        }
    }

    /**
     * Reports step 2, and is shared by the permission and storage paths.
     */
    private void notifyCompleted() {
        if (listener != null) {
            synchronized (listener) {
                listener.onStepFinished(2);
            }
        }
    }

    /**
     * The Integer is unboxed for the comparison, so a null result would throw. RESULT_OK leaves
     * the activity running. Any other value is shown through ToastHelper and then the activity is
     * finished. The progress dialog is dismissed first in both cases.
     */
    public void onLoadComplete(Loader loader, Integer result) {
        DebugLog.debugLog(TAG, "finish loading");

        dismissProgressDialog();
        loading = false;

        if (result != Activity.RESULT_OK) {
            ToastHelper helper = new ToastHelper(requireActivity());
            helper.showMessage(result);
            requireActivity().finish();
        }
    }

    private static final String EXTRA_NUMBER = "number";

    /**
     * Selects the page content in onCreateView and the illustration branch in onResume. A value
     * outside 0 to 4 leaves the layout texts unchanged and adds no button.
     */
    private int tutorialNumber;
    /**
     * Display density used to turn dp into pixels. For example, 48 dp at density 2.0 becomes a
     * minimum height of 96 px.
     */
    private float density;
    private View rootView = null;
    /**
     * Static, so every instance shares it. Each onCreate replaces it with the activity's
     * application context. It builds all the views created in code and is used by
     * verifyRequirements.
     */
    private static Context appContext = null;
    private RelativeLayout contentLayout = null;
    private View headerView = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private TextView firstText = null;
    private TextView secondText = null;
    private TextView thirdText = null;
    private Button continueButton = null;
    private Button dismissButton = null;
    private Button permissionButton = null;
    private ImageView topImage;
    private View triangleView;
    private ArcView fillCircleView;
    private ImageView iconImage;
    private RelativeLayout overlayLayout;
    /**
     * Set by showTutorialPage. Pages 1 and 2 set it on every call, pages 3 and 4 only when
     * animating. While it is true, onCreateView redraws the page's illustration without animation
     * on a recreated view.
     */
    private boolean animationsStarted = false;
    private RelativeLayout bottomLayout = null;
    /**
     * Set when the continue button starts the exit animation. onResume uses it to undo the
     * fill-after fades and remove the overlay, so the page shows again when the user comes back.
     */
    private boolean exitStarted = false;
    /**
     * Static, and set only by the first newInstance call. Later sizes are ignored.
     * showTutorialPage reads screenSize.x for pages 1 to 4, so it must be set before any of those
     * pages are drawn.
     */
    private static Point screenSize = null;

    /**
     * Stores the page number in the arguments so it survives recreation. The listener is held only
     * in a field.
     */
    public static StartupTutorialFragment newInstance(int number, Point size, TutorialActionListener listener) {
        StartupTutorialFragment fragment = new StartupTutorialFragment();
        if (screenSize == null) {
            screenSize = size;
        }
        Bundle args = new Bundle();
        args.putInt(EXTRA_NUMBER, number);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    private void setListener(TutorialActionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the dialog that points the user to app settings. When the user returns,
     * onActivityResult receives REQUEST_OPEN_APP_SETTINGS.
     */
    private void showPermissionNotGrantedDialog(Context context) {
        DebugLog.debugLog(TAG, "showPermissionNotGrantedDialog");

        final FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag(PERMISSION_NOT_GRANTED_DIALOG_TAG) != null) {
            return;
        }

        AppSettingsFragment fragment = AppSettingsFragment.newInstance(
            AppSettingsFragment.getTitle(context), REQUEST_OPEN_APP_SETTINGS);
        fragment.show(fm, PERMISSION_NOT_GRANTED_DIALOG_TAG);
    }

    /**
     * Asks only for the permissions still missing, and builds the rationale message from that same
     * subset. The request code it is given is the one onRequestPermissionsResult matches.
     */
    private void showRequestPermissionDialog(Context context) {
        DebugLog.debugLog(TAG, "showRequestPermissionDialog");

        final FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag(PERMISSION_REQUEST_DIALOG_TAG) != null) {
            return;
        }

        String[] permissions = PermissionUtils.getMissingPermissions(
            requireContext(), SettingRestoreData2.getRequiredPermissions());
        PermissionRationaleFragment fragment = PermissionRationaleFragment
            .newInstance(PermissionRationaleFragment.buildLimitedMessage(requireContext(), permissions), permissions, REQUEST_CHECK_PERMISSION);
        fragment.show(fm, PERMISSION_REQUEST_DIALOG_TAG);
    }

    /**
     * The dismiss, cancel and negative callbacks of both dialogs leave the page as it is, so the
     * user can tap the permission button again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {}

    @Override
    public void onCancel(DialogInterface dialog) {
        // do nothing
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {

    }

    /**
     * Request codes other than the two handled here are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SDCARD_ACCESS:
                // A helper result of 0 or -2 counts as completion. Any other value is only logged
                // and the page stays put.
                int result = sdCardAccessHelper.onAccessResult(appContext, resultCode, data);
                if ((result == 0) || (result == -2)) {
                    notifyCompleted();
                } else {
                    DebugLog.logError(TAG, "REQUEST_SDCARD_ACCESS canceled");
                }
                break;

            case REQUEST_OPEN_APP_SETTINGS:
                // Returning from settings re-queries every required permission. If any is still
                // missing the method returns without notifying, and the page waits for another
                // tap.
                if (!PermissionUtils.hasAllPermissions(getActivity(), SettingRestoreData2.getRequiredPermissions())) {
                    return;
                }
                notifyCompleted();
                break;
        }
    }

    /**
     * grantResults is not read. The permissions are queried again instead. If all are granted, the
     * step completes. If the system no longer offers a rationale, the settings dialog opens.
     * Otherwise the rationale dialog is shown again, so each denial that still allows a rationale
     * brings it back.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CHECK_PERMISSION) {
            if (PermissionUtils.hasAllPermissions(getActivity(), SettingRestoreData2.getRequiredPermissions())) {
                notifyCompleted();
            } else if (!PermissionUtils.shouldShowRationale(getActivity(), SettingRestoreData2.getRequiredPermissions())) {
                showPermissionNotGrantedDialog(getActivity());
            } else {
                showRequestPermissionDialog(getActivity());
            }
        }
    }

    /**
     * getActivity() is not null during onCreate, which is why the shared appContext and the
     * density are captured here, before onCreateView needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tutorialNumber = getArguments().getInt(EXTRA_NUMBER);
            fromWidget = getArguments().getBoolean("EXTRA_FROM_WIDGET");
            if (fromWidget) {
                widgetProvider = getArguments().getString("EXTRA_WIDGET_PROVIDER");
            }
        }

        appContext = getActivity().getApplicationContext();
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        density = displayMetrics.density;
    }

    /**
     * Only LOADER_ACCESS_STORAGE produces a loader, a StartupLoader created with null as its
     * second argument. Any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ACCESS_STORAGE:
                return new StartupLoader(getActivity(), null);

            default:
                return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.debugLog(TAG, "onCreateView:" + tutorialNumber);

        // Inflated without attaching. The fragment container adds the view, and getView returns
        // the field kept here.
        rootView = inflater.inflate(R.layout.fragment_startup_tutorial, container, false);
        headerView = rootView.findViewById(R.id.bar_linearlayout);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)headerView.getLayoutParams();
        // Moves the header down by the title-area height. The page 4 exit overlay ends at that
        // same height.
        marginParams.setMargins(marginParams.leftMargin, getResources().getDimensionPixelSize(R.dimen.startup_tutorial_title_area_height),
            marginParams.rightMargin, marginParams.bottomMargin);
        headerView.setLayoutParams(marginParams);
        contentLayout = rootView.findViewById(R.id.startup_content_layout);
        bottomLayout = rootView.findViewById(R.id.startup_button_layout);
        titleText = rootView.findViewById(R.id.fragment_startup_title);
        subtitleText = rootView.findViewById(R.id.fragment_startup_discription);
        firstText = rootView.findViewById(R.id.fragment_startup_line1);
        secondText = rootView.findViewById(R.id.fragment_startup_line2);
        thirdText = rootView.findViewById(R.id.fragment_startup_line3);

        switch (tutorialNumber) {
            case 0:
                titleText.setText(R.string.startup_tutorial_title_information);
                subtitleText.setText(R.string.startup_tutorial_subtitle_information);
                firstText.setText(R.string.startup_tutorial_text_information_1);
                secondText.setText(R.string.startup_tutorial_text_information_2);
                // From a widget, the third line becomes an underlined link with no bottom margin.
                // Tapping it opens the pin-widget dialog for widgetProvider. Otherwise the third
                // line is hidden.
                if (fromWidget) {
                    SpannableString widgetPreview = new SpannableString(getString(R.string.startup_tutorial_text_details_widget));
                    widgetPreview.setSpan(new UnderlineSpan(), 0, widgetPreview.length(), 0);
                    thirdText.setText(widgetPreview);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)thirdText.getLayoutParams();
                    marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, 0);
                    thirdText.setLayoutParams(marginLayoutParams);
                    thirdText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final FragmentManager fm = getChildFragmentManager();

                            if (fm.findFragmentByTag(WIDGET_PREVIEW_DIALOG_TAG) != null) {
                                return;
                            }

                            PinWidgetDialog.newInstanceWithProvider(false, widgetProvider)
                                .show(getChildFragmentManager(), WIDGET_PREVIEW_DIALOG_TAG);
                        }
                    });
                } else {
                    thirdText.setVisibility(View.GONE);
                }
                // Built in code so that only page 0 gets it. The minimum size is 48 by 88 dp,
                // scaled by density, with 16 dp side padding.
                permissionButton = new Button(appContext);
                permissionButton.setText(R.string.startup_tutorial_button_permission_checkaccess);
                permissionButton.setTextColor(appContext.getResources().getColor(R.color.startup_tutorial_permission_text));
                permissionButton.setTextSize(15.0f);
                permissionButton.setMinHeight((int)(48.0f * density));
                permissionButton.setMinWidth((int)(88.0f * density));
                permissionButton.setGravity(Gravity.CENTER);
                permissionButton.setBackgroundResource(R.drawable.button_permission_check);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, (int)(2.0f * density));
                permissionButton.setLayoutParams(params);
                permissionButton.setPadding((int)(16.0f * density), 0, (int)(16.0f * density), 0);
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When a check fails, verifyRequirements finishes the activity, and the
                        // permission branches below are skipped.
                        verifyRequirements();
                        // verifyRequirements finishes the activity on failure. Checking
                        // isFinishing stops the permission flow from opening dialogs on a closing
                        // activity.
                        if (requireActivity().isFinishing()) {
                            return;
                        }
                        // The order is: all granted completes at once, a known lack of rationale
                        // after the first tap goes to settings, and anything else shows the
                        // rationale and clears the first-tap flag.
                        if (PermissionUtils.hasAllPermissions(getActivity(), SettingRestoreData2.getRequiredPermissions())) {
                            notifyCompleted();
                        } else if (!PermissionUtils.shouldShowRationale(getActivity(), SettingRestoreData2.getRequiredPermissions())
                            && !permissionRequestShown) {
                            showPermissionNotGrantedDialog(getActivity());
                        } else {
                            permissionRequestShown = false;
                            showRequestPermissionDialog(getActivity());
                        }
                    }
                });
                LinearLayout buttonLayout = (LinearLayout)rootView.findViewById(R.id.fragment_startup_button_layout);
                buttonLayout.addView(permissionButton);
                break;

            case 1:
                titleText.setVisibility(View.GONE);
                subtitleText.setText(R.string.startup_tutorial_subtitle_startmenu);
                firstText.setText(R.string.startup_tutorial_text_startmenu_1);
                secondText.setText(R.string.startup_tutorial_text_startmenu_2);
                thirdText.setText(R.string.startup_tutorial_text_startmenu_3);
                // For a recreated view, this redraws the illustration at once and without
                // animation if it was already shown. Page 0 has no illustration and skips this.
                if(animationsStarted)
                    showTutorialPage(1, false);
                break;

            case 2:
                titleText.setText(R.string.startup_tutorial_title_viewing);
                subtitleText.setText(R.string.startup_tutorial_subtitle_viewing);
                firstText.setText(R.string.startup_tutorial_text_viewing_1);
                secondText.setText(R.string.startup_tutorial_text_viewing_2);
                thirdText.setText(R.string.startup_tutorial_text_viewing_3);
                if(animationsStarted)
                    showTutorialPage(2, false);
                break;

            case 3:
                titleText.setText(R.string.startup_tutorial_title_accessories);
                subtitleText.setText(R.string.startup_tutorial_subtitle_accessories);
                // The first line's text depends on whether VellaNix is available on the device.
                firstText.setText(VellaNixFacade.isVellaNixAvailable(requireContext())
                    ? R.string.startup_tutorial_text_accessories_1_alternate
                    : R.string.startup_tutorial_text_accessories_1);
                secondText.setText(R.string.startup_tutorial_text_accessories_2);
                thirdText.setVisibility(View.GONE);
                if(animationsStarted)
                    showTutorialPage(3, false);
                break;

            case 4:
                titleText.setText(R.string.startup_tutorial_title_language);
                subtitleText.setText(R.string.startup_tutorial_subtitle_language);
                firstText.setVisibility(View.GONE);
                secondText.setVisibility(View.GONE);
                thirdText.setVisibility(View.GONE);
                final PreferenceStore prefs = new PreferenceStore(appContext);
                // The decline button is added only when the feature is available. Otherwise page 4
                // shows only the continue button.
                if (prefs.isEmoparAvailable()) {
                    dismissButton = new Button(appContext);
                    dismissButton.setText(R.string.startup_tutorial_button_no);
                    // An ARGB literal: black at alpha 0xDE.
                    dismissButton.setTextColor(0xDE000000);
                    dismissButton.setTextSize(15.0f);
                    dismissButton.setMinHeight((int)(48.0f * density));
                    dismissButton.setMinWidth((int)(88.0f * density));
                    dismissButton.setGravity(Gravity.CENTER);
                    // mutate gives this button its own drawable state, so the colour filter set
                    // below does not change other users of the button_suggestion drawable.
                    Drawable selectableBackground = getResources().getDrawable(R.drawable.button_suggestion).mutate();
                    dismissButton.setBackground(selectableBackground);
                    dismissButton.setPadding((int)(16.0f * density), dismissButton.getPaddingTop(), (int)(16.0f * density), dismissButton.getPaddingBottom());
                    selectableBackground.setColorFilter(appContext.getResources().getColor(R.color.steel_blue_40), PorterDuff.Mode.SRC_OVER);
                    dismissButton.setElevation(2.0f * density);

                    LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    dismissParams.setMargins(0, 0, (int)(8.0f * density), (int)(2.0f * density));
                    dismissButton.setLayoutParams(dismissParams);
                    dismissButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no listener, the click does nothing, and the preference is not
                            // changed either. The preference is written before step 1 is reported,
                            // inside the same lock.
                            if (listener != null) {
                                synchronized (listener) {
                                    prefs.setEmoparEnabled(false);
                                    listener.onStepFinished(1);
                                }
                            }
                        }
                    });

                    LinearLayout startButtonLayout = (LinearLayout)rootView.findViewById(R.id.fragment_startup_button_layout);
                    startButtonLayout.addView(dismissButton);
                }
                continueButton = new Button(appContext);
                continueButton.setText(R.string.startup_tutorial_button_start);
                continueButton.setTextColor(appContext.getResources().getColor(R.color.steel_blue_40));
                continueButton.setTextSize(15.0f);
                continueButton.setMinHeight((int)(36.0f * density));
                continueButton.setGravity(Gravity.CENTER);
                continueButton.setBackgroundResource(R.drawable.button_suggestion);
                params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, (int)(2.0f * density));
                continueButton.setLayoutParams(params);
                continueButton.setPadding((int)(16.0f * density), continueButton.getPaddingTop(), (int)(16.0f * density), continueButton.getPaddingBottom());
                continueButton.setElevation(2.0f * density);
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same requirement gate as the permission button. The exit animation
                        // and the step report run only if the activity is not finishing.
                        verifyRequirements();
                        if (requireActivity().isFinishing()) {
                            return;
                        }
                        if (listener != null) {
                            exitStarted = true;
                            // The overlay is placed at the origin offset and is as tall as the
                            // title-area height minus that offset, so its bottom edge lies at the
                            // title-area height.
                            overlayLayout = new RelativeLayout(appContext);
                            overlayLayout.setBackgroundColor(appContext.getResources().getColor(R.color.black_20));
                            ViewGroup.LayoutParams screenParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                getResources().getDimensionPixelSize(R.dimen.startup_tutorial_title_area_height) - getResources().getDimensionPixelSize(R.dimen.startup_origin_offset));
                            overlayLayout.setLayoutParams(screenParams);
                            overlayLayout.setY(getResources().getDimensionPixelSize(R.dimen.startup_origin_offset));
                            contentLayout.addView(overlayLayout);
                            // Scales only vertically, from 0 to full height over one second,
                            // around an absolute pivot at the title-area height in the overlay's
                            // own coordinates. Fill-after keeps it at full height until onResume
                            // removes the overlay.
                            Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 0.0f, getResources().getDimensionPixelSize(R.dimen.startup_tutorial_title_area_height));
                            scaleAnimation.setDuration(1000);
                            scaleAnimation.setFillAfter(true);
                            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // StartupStartActivity is started only when the scale ends,
                                    // about a second after the step is reported. The default
                                    // entering animation is replaced by a fade-out.
                                    Intent startIntent = new Intent();
                                    final Class<?> destClass =
                                        StartupStartActivity.class;
                                    startIntent.setClass(getActivity(), destClass);
                                    startActivity(startIntent);
                                    getActivity().overridePendingTransition(0, android.R.anim.fade_out);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                            });
                            overlayLayout.startAnimation(scaleAnimation);

                            // One shared set moves the texts and the illustration 360 dp to the
                            // left over 1000 ms while they fade within 600 ms. Sharing the set
                            // keeps all these views in step.
                            Animation slideLeftAnimation = new TranslateAnimation(0.0f, -360.0f * density, 0.0f, 0.0f);
                            slideLeftAnimation.setDuration(1000);
                            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                            fadeOutAnimation.setDuration(600);
                            AnimationSet animationSet = new AnimationSet(true);
                            animationSet.addAnimation(slideLeftAnimation);
                            animationSet.addAnimation(fadeOutAnimation);
                            animationSet.setFillAfter(true);
                            titleText.startAnimation(animationSet);
                            subtitleText.startAnimation(animationSet);
                            firstText.startAnimation(animationSet);
                            secondText.startAnimation(animationSet);
                            rootView.findViewById(R.id.fragment_startup_illust).startAnimation(animationSet);

                            // The buttons and the illustration views only fade. These fields are
                            // assigned only by showTutorialPage for page 4, so that page must have
                            // been drawn before continue is tapped.
                            Animation fadeOutAnimation2 = new AlphaAnimation(1.0f, 0.0f);
                            fadeOutAnimation2.setDuration(600);
                            fadeOutAnimation2.setFillAfter(true);
                            rootView.findViewById(R.id.fragment_startup_button_layout).startAnimation(fadeOutAnimation2);
                            topImage.startAnimation(fadeOutAnimation2);
                            triangleView.startAnimation(fadeOutAnimation2);
                            fillCircleView.startAnimation(fadeOutAnimation2);
                            iconImage.startAnimation(fadeOutAnimation2);

                            // Step 0 is reported right away, while the animations are still
                            // running.
                            synchronized (listener) {
                                listener.onStepFinished(0);
                            }
                        }
                    }
                });
                buttonLayout = rootView.findViewById(R.id.fragment_startup_button_layout);
                buttonLayout.addView(continueButton);
                if(animationsStarted)
                    showTutorialPage(4, false);
                break;
        }

        // Tags the root view with its page number.
        rootView.setTag(tutorialNumber);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The loader is destroyed and the dialog dismissed before super.onDestroyView, so no load
        // result arrives for a view that has been torn down.
        getLoaderManager().destroyLoader(LOADER_ACCESS_STORAGE);
        dismissProgressDialog();

        loading = false;

        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        onLoadComplete(loader, (Integer)result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing cancels any fill-after transformation left from an earlier showing. The bottom
        // layout is then hidden if it is visible.
        bottomLayout.clearAnimation();
        contentLayout.clearAnimation();
        headerView.clearAnimation();
        titleText.clearAnimation();
        subtitleText.clearAnimation();
        firstText.clearAnimation();
        secondText.clearAnimation();
        thirdText.clearAnimation();
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        // Undoes the page 4 exit: clears the fades on the illustration and buttons and detaches
        // the overlay, so coming back to the page shows it as it was before continue.
        if ((rootView != null) && tutorialNumber == 4 && exitStarted) {
            topImage.clearAnimation();
            triangleView.clearAnimation();
            fillCircleView.clearAnimation();
            iconImage.clearAnimation();
            rootView.findViewById(R.id.fragment_startup_button_layout).clearAnimation();
            rootView.findViewById(R.id.fragment_startup_illust).clearAnimation();
            if ((overlayLayout != null) && (overlayLayout.getParent() != null)) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
    }

    /**
     * Adds the views for the given page to contentLayout and, when animate is true, runs the entry
     * animations. Pages 1 to 4 add new views on every call and depend on screenSize and on the
     * views set up by onCreateView.
     */
    public void showTutorialPage(int page, boolean animate) {
        switch (page) {
            case 0: {
                // The texts slide in from 360 dp to the right, starting at 400 ms, and fade in
                // from 740 ms, each over 1000 ms with deceleration. Fill-after keeps them in
                // place.
                Animation slideAnimation = new TranslateAnimation(360.0f * density, 0.0f, 0.0f, 0.0f);
                slideAnimation.setStartOffset(400);
                slideAnimation.setDuration(1000);
                Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeAnimation.setStartOffset(740);
                fadeAnimation.setDuration(1000);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(slideAnimation);
                animationSet.addAnimation(fadeAnimation);
                animationSet.setInterpolator(new DecelerateInterpolator());
                animationSet.setFillAfter(true);
                if((titleText != null) && (subtitleText != null) && (firstText != null) && (secondText != null) && (thirdText != null)) {
                    titleText.startAnimation(animationSet);
                    subtitleText.startAnimation(animationSet);
                    firstText.startAnimation(animationSet);
                    secondText.startAnimation(animationSet);
                    thirdText.startAnimation(animationSet);
                }
                if (permissionButton != null) permissionButton.startAnimation(animationSet);
                // The dots get the set through setAnimation, so each starts when it is next drawn,
                // not at once.
                rootView.findViewById(R.id.startup_tutorial_dot1).setAnimation(animationSet);
                rootView.findViewById(R.id.startup_tutorial_dot2).setAnimation(animationSet);
                rootView.findViewById(R.id.startup_tutorial_dot3).setAnimation(animationSet);
                rootView.findViewById(R.id.startup_tutorial_dot4).setAnimation(animationSet);
                rootView.findViewById(R.id.startup_tutorial_dot5).setAnimation(animationSet);
                // The bottom layout fades out over 660 ms. Without fill-after, the faded state is
                // not kept once the animation ends.
                Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(660);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                bottomLayout.startAnimation(alphaAnimation);
            }break;

            case 1: {
                // screenSize.x is halved by integer division before becoming a float. A width of
                // 1081 gives 540, not 540.5.
                float halfScreenWidthPx = screenSize.x / 2;
                // Three corners of the pointer triangle to the left of the circle. With half width
                // 540, spot length 100, triangle height 20, offset 5, base 16 and median 8, the x
                // values are 599, 607 and 615.
                float left1 = halfScreenWidthPx + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_left_length)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_base);

                // With spot top 50 and circle radius 40 (plus the same offset 5, median 8 and base
                // 16), top1 is 77, top2 is 69 and top3 is 85. The third corner is the lowest point
                // and the furthest to the right.
                float top1 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_top_offset)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_circle_radius)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height_median);

                float left2 = halfScreenWidthPx + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_left_length)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height_median);

                float top2 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_top_offset)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_circle_radius)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_base);

                float left3 = halfScreenWidthPx + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_left_length)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset);

                float top3 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_top_offset)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_circle_radius)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_offset);

                // These locals hide the triangleView and fillCircleView fields, so page 1 never
                // sets them. Only page 4 does.
                View triangleView = new TriangleView(appContext, left1, top1, left2, top2, left3, top3);
                contentLayout.addView(triangleView);

                // The radius dimension is halved by integer division. A value of 41 gives 20.
                float circleRadiusPx = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_circle_radius) / 2;
                float left4 = halfScreenWidthPx +
                        getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_left_length) -
                        getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height) -
                        circleRadiusPx;
                float top4 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_top_offset) +
                        circleRadiusPx;
                View fillCircleView = new ArcView(appContext, Paint.Style.FILL, 360, circleRadiusPx, left4, top4, appContext.getResources().getColor(R.color.steel_blue_40));
                contentLayout.addView(fillCircleView);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_finger_icon_width), getResources().getDimensionPixelSize(R.dimen.startup_tutorial_finger_icon_width));
                float left5 = halfScreenWidthPx + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_left_length) - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_height) - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_circle_radius) + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_triangle_tip_finger_offset);
                float top5 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_spot_top_offset) + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_finger_top_offset);
                // Two finger images share the same spot. The first is used only in the animated
                // sequence. The second is the one left showing at the end.
                ImageView imageView = new ImageView(appContext);
                imageView.setImageResource(R.drawable.ic_swipe_left_24_origin);
                imageView.setLayoutParams(params);
                imageView.setX(left5);
                imageView.setY(top5);
                ImageView imageView2 = new ImageView(appContext);
                imageView2.setImageResource(R.drawable.ic_swipe_left_24);
                imageView2.setLayoutParams(params);
                imageView2.setX(left5);
                imageView2.setY(top5);
                // The sequence is: triangle and circle rise 10 dp and fade in over 330 ms. The
                // first finger does the same, then fades out rising 10 dp after a 600 ms delay.
                // When that ends, the second finger is added and fades in from 10 dp below after
                // 340 ms. Without animation, only the second finger is added.
                if (animate) {
                    Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    Animation animation = new TranslateAnimation(0.0f, 0.0f, 10.0f * density, 0.0f);
                    AnimationSet animationSet2 = new AnimationSet(true);
                    animationSet2.addAnimation(fadeAnimation);
                    animationSet2.addAnimation(animation);
                    animationSet2.setDuration(330);
                    animationSet2.setFillAfter(true);
                    Animation fadeAnimation2 = new AlphaAnimation(0.0f, 1.0f);
                    Animation animation2 = new TranslateAnimation(0.0f, 0.0f, 10.0f * density, 0.0f);
                    AnimationSet animationSet3 = new AnimationSet(true);
                    animationSet3.addAnimation(fadeAnimation2);
                    animationSet3.addAnimation(animation2);
                    animationSet3.setDuration(330);
                    animationSet3.setFillAfter(true);
                    animationSet3.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                            TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -10.0f * density);
                            AnimationSet set = new AnimationSet(true);
                            set.addAnimation(alphaAnimation);
                            set.addAnimation(translateAnimation);
                            set.setDuration(330);
                            set.setStartOffset(600L);
                            set.setFillAfter(true);
                            set.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                    TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, density * 10.0f, 0.0f);
                                    AnimationSet set = new AnimationSet(true);
                                    set.addAnimation(alphaAnimation);
                                    set.addAnimation(translateAnimation);
                                    set.setDuration(330);
                                    set.setStartOffset(340L);
                                    set.setFillAfter(true);
                                    // setAnimation before addView makes the set start when the new
                                    // view is first drawn.
                                    imageView2.setAnimation(set);
                                    contentLayout.addView(imageView2);
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                            });

                            imageView.setAnimation(set);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                    });
                    triangleView.startAnimation(animationSet2);
                    fillCircleView.startAnimation(animationSet2);
                    imageView.startAnimation(animationSet3);
                    contentLayout.addView(imageView);

                } else {
                    contentLayout.addView(imageView2);
                }

                animationsStarted = true;
            } break;
            case 2: {
                // Page 2 draws three frames of iconSize, each with a dot centred by dotInset.
                // Frames of 48 and dots of 24 give an inset of 12.
                int iconSize = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_viewing_illust_dot_width);
                ViewGroup.LayoutParams leftTopParams = new ViewGroup.LayoutParams(iconSize, iconSize);
                // The row's top is the illustration top less the offset from the title top, less
                // one icon height.
                float frameTop = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_viewing_illust_top) - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_illust_offset_from_title_top) - iconSize;
                int dotSize = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_viewing_illust_dot_smallsize);
                ViewGroup.LayoutParams dotParams = new ViewGroup.LayoutParams(dotSize, dotSize);
                float dotInset = (iconSize - dotSize) / 2.0f;
                // With half width 540, icon 48 and centre offset 16, the frames start at x = 452,
                // 516 and 580, leaving equal 16 px gaps on both sides of the centre frame.
                float topDotLeft = screenSize.x / 2 - iconSize / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_viewing_illust_dot_offset_from_center) - iconSize;
                ImageView ic_vellanix_top_left = new ImageView(appContext);
                ic_vellanix_top_left.setImageResource(R.drawable.ic_vellanix_top_left);
                ic_vellanix_top_left.setLayoutParams(leftTopParams);
                ic_vellanix_top_left.setX(topDotLeft);
                ic_vellanix_top_left.setY(frameTop);
                ImageView ic_dot_01 = new ImageView(appContext);
                ic_dot_01.setImageResource(R.drawable.ic_dot_01);
                ic_dot_01.setLayoutParams(dotParams);
                ic_dot_01.setX(topDotLeft + dotInset);
                ic_dot_01.setY(frameTop + dotInset);
                ImageView ic_vellanix_top_center = new ImageView(appContext);
                ic_vellanix_top_center.setImageResource(R.drawable.ic_vellanix_top_center);
                topDotLeft = screenSize.x / 2 - iconSize / 2;
                ic_vellanix_top_center.setLayoutParams(leftTopParams);
                ic_vellanix_top_center.setX(topDotLeft);
                ic_vellanix_top_center.setY(frameTop);
                ImageView ic_dot_02 = new ImageView(appContext);
                ic_dot_02.setImageResource(R.drawable.ic_dot_02);
                ic_dot_02.setLayoutParams(dotParams);
                ic_dot_02.setX(topDotLeft + dotInset);
                ic_dot_02.setY(frameTop + dotInset);
                ImageView ic_vellanix_top_right = new ImageView(appContext);
                ic_vellanix_top_right.setImageResource(R.drawable.ic_vellanix_top_right);
                topDotLeft = screenSize.x / 2 + iconSize / 2 + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_viewing_illust_dot_offset_from_center);
                ic_vellanix_top_right.setLayoutParams(leftTopParams);
                ic_vellanix_top_right.setX(topDotLeft);
                ic_vellanix_top_right.setY(frameTop);
                ImageView ic_dot_03 = new ImageView(appContext);
                ic_dot_03.setImageResource(R.drawable.ic_dot_03);
                ic_dot_03.setLayoutParams(dotParams);
                ic_dot_03.setX(topDotLeft + dotInset);
                ic_dot_03.setY(frameTop + dotInset);
                contentLayout.addView(ic_vellanix_top_left);
                contentLayout.addView(ic_dot_01);
                contentLayout.addView(ic_vellanix_top_center);
                contentLayout.addView(ic_dot_02);
                contentLayout.addView(ic_vellanix_top_right);
                contentLayout.addView(ic_dot_03);
                // Staggered entry: the left pair starts at once for 330 ms, the centre pair after
                // 330 ms for 340 ms, and the right pair after 670 ms for 330 ms. Each pair drops
                // in from 10 dp above while fading in.
                if (animate) {
                    Animation animation = new TranslateAnimation(0.0f, 0.0f, -10.0f * density, 0.0f);
                    Animation alpha = new AlphaAnimation(0.0f, 1.0f);
                    AnimationSet set = new AnimationSet(true);
                    set.addAnimation(animation);
                    set.addAnimation(alpha);
                    set.setDuration(330);
                    ic_vellanix_top_left.startAnimation(set);
                    ic_dot_01.startAnimation(set);
                    animation = new TranslateAnimation(0.0f, 0.0f, -10.0f * density, 0.0f);
                    alpha = new AlphaAnimation(0.0f, 1.0f);
                    set = new AnimationSet( true);
                    set.addAnimation(animation);
                    set.addAnimation(alpha);
                    set.setDuration(340);
                    set.setStartOffset(330);
                    ic_vellanix_top_center.setAnimation(set);
                    ic_dot_02.setAnimation(set);
                    animation = new TranslateAnimation(0.0f, 0.0f, -10.0f * density, 0.0f);
                    alpha = new AlphaAnimation(0.0f, 1.0f);
                    set = new AnimationSet(true);
                    set.addAnimation(animation);
                    set.addAnimation(alpha);
                    set.setDuration(330);
                    set.setStartOffset(400 + 270);
                    ic_vellanix_top_right.setAnimation(set);
                    ic_dot_03.setAnimation(set);
                }
                animationsStarted = true;
            }
            break;

            case 3: {
                float circleRadiusPx = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_radius) / 2;
                // The filled circle's x is placed past the right edge of the illustration: half
                // width, plus half the illustration width, plus the outer size, plus the halved
                // radius.
                float left1 = screenSize.x / 2 + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_width) / 2 + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_outer_size) +  circleRadiusPx;
                float top1 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_text_offset) + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_height) / 2;
                View filledCircle = new ArcView(appContext, Paint.Style.FILL, 360, circleRadiusPx, left1, top1, appContext.getResources().getColor(R.color.steel_blue_20));
                ImageView ic_keyboard_tap = new ImageView(appContext);
                ic_keyboard_tap.setImageResource(R.drawable.ic_keyboard_tap);
                ic_keyboard_tap.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_keyboard_icon_width),
                        getResources().getDimensionPixelSize(R.dimen.startup_tutorial_keyboard_icon_height)));
                ic_keyboard_tap.setX(left1 -getResources().getDimensionPixelSize(R.dimen.startup_tutorial_keyboard_icon_width) / 2);
                ic_keyboard_tap.setY(top1 - circleRadiusPx + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_keyboard_icon_offset));

                if (animate) {
                    // Animated, the border is created with a 1-degree arc, which
                    // ArcRotateAnimation later sweeps to 360. Unanimated, the border is created
                    // with a full 360-degree arc.
                    ArcView circleBorder = new ArcView(appContext, Paint.Style.STROKE, (float) (1), getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_border_radius) / 2, screenSize.x / 2, getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_text_offset) + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_height) / 2, appContext.getResources().getColor(R.color.steel_blue_70));
                    contentLayout.addView(circleBorder);
                    circleBorder.bringToFront();
                    // A second filled circle sits under the first. It is used only for the
                    // expand-and-fade pulse after the border sweep.
                    View expandingFilledCircle1 = new ArcView(appContext, Paint.Style.FILL, 360, circleRadiusPx, left1, top1, appContext.getResources().getColor(R.color.steel_blue_20));
                    contentLayout.addView(expandingFilledCircle1);
                    contentLayout.addView(filledCircle);
                    contentLayout.addView(ic_keyboard_tap);

                    // Pivot is the icon's own centre. The pop runs 0 to 1.1 in 100 ms, then
                    // settles from 1.1 to 1.0 in 60 ms.
                    Animation scaleAnimation1 = new ScaleAnimation(0.0f, 1.1f, 0.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation1.setDuration(100);
                    scaleAnimation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation scaleAnimation2 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            scaleAnimation2.setDuration(60);
                            ic_keyboard_tap.startAnimation(scaleAnimation2);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                    });
                    ic_keyboard_tap.startAnimation(scaleAnimation1);

                    // The filled circle pops the same way as the icon, 0 to 1.1 in 100 ms and then
                    // back to 1.0 in 60 ms, but with an absolute pivot at (left1, top1).
                    Animation scaleAnimation3 = new ScaleAnimation(0.0f, 1.1f, 0.0f, 1.1f, left1,  top1);
                    scaleAnimation3.setDuration(100);
                    scaleAnimation3.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Animation scaleAnimation4 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, left1,  top1);
                            scaleAnimation4.setDuration(60);
                            filledCircle.startAnimation(scaleAnimation4);
                        }

                        public void onAnimationRepeat(Animation animation) {}
                    });
                    filledCircle.startAnimation(scaleAnimation3);

                    // After a 500 ms delay, the border's arc grows over 1000 ms. When it ends, the
                    // hidden circle scales to 1.5 and fades out over 660 ms.
                    Animation rotateAnimation = new ArcRotateAnimation(circleBorder, 360);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setStartOffset(500);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.50f, 1.0f, 1.50f, left1,  top1);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                            AnimationSet animationSet = new AnimationSet(true);
                            animationSet.addAnimation(scaleAnimation);
                            animationSet.addAnimation(alphaAnimation);
                            animationSet.setDuration(660);
                            expandingFilledCircle1.startAnimation(animationSet);
                        }

                        public void onAnimationRepeat(Animation animation) {}
                    });
                    circleBorder.setAnimation(rotateAnimation);

                    // animationsStarted is set only in the animated branch here, so an unanimated
                    // call does not set it for this page.
                    animationsStarted = true;

                } else {
                    View circleBorder = new ArcView(appContext, Paint.Style.STROKE, (float) 360, getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_border_radius) / 2, screenSize.x / 2, getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_text_offset) + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_accessories_illust_height) / 2, appContext.getResources().getColor(R.color.steel_blue_70));
                    contentLayout.addView(circleBorder);
                    circleBorder.bringToFront();
                    contentLayout.addView(filledCircle);
                    contentLayout.addView(ic_keyboard_tap);
                }
            }
            break;
            case 4: {
                // The page 4 views are stored in fields because the continue button's exit
                // animation and onResume act on them.
                topImage = new ImageView(appContext);
                topImage.setImageResource(R.drawable.img_startup_tutorial_language);
                ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_width),
                    getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_height));
                topImage.setLayoutParams(imageParams);
                // Every page 4 x position starts from the same base: half width, minus centre
                // offset, minus side padding, plus illustration left. The image then moves further
                // right by one circle size plus the gap.
                topImage.setX(screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_center_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_side_padding)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_left)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_gap));
                topImage.setY(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_top));
                contentLayout.addView(topImage);

                float left1 = screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_center_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_side_padding)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_left)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_left);
                // Vertical positions are measured up from the illustration bottom, less its bottom
                // margin and one circle size. The first corner is one triangle height below the
                // triangle top, level with the second.
                float top1 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom_margin)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_top)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_height);
                float left2 = left1 + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_base);
                float top2 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom_margin)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_top);
                // The third corner is offset from the first by the tip dimensions, at x plus tip_x
                // and y minus tip_y.
                float left3 = left1 + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_tip_x);
                float top3 = top1 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_triangle_tip_y);
                triangleView = new TriangleView(appContext, left1, top1, left2, top2, left3, top3);
                contentLayout.addView(triangleView);

                float circleRadiusPx = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size) / 2;
                float left4 = screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_center_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_side_padding)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_left) + circleRadiusPx;
                float top4 = getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom_margin) - circleRadiusPx;
                fillCircleView = new ArcView(appContext, Paint.Style.FILL, 360, circleRadiusPx, left4, top4, appContext.getResources().getColor(R.color.steel_blue_40));
                contentLayout.addView(fillCircleView);

                iconImage = new ImageView(appContext);
                iconImage.setImageResource(R.drawable.ic_language_icon_light);
                ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_icon_size),
                    getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_icon_size));
                iconImage.setLayoutParams(iconParams);
                iconImage.setX(screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_center_offset)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_side_padding)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_left)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_icon_left));
                iconImage.setY(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_bottom_margin)
                        - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size)
                        + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_icon_top));
                contentLayout.addView(iconImage);
                if (animate) {
                    // Animated only: a 10 dp band with the same x and width as the image is placed
                    // at 254 dp. The image, triangle, circle and icon then share one 330 ms
                    // rise-and-fade set.
                    View maskView = new RelativeLayout(appContext);
                    maskView.setBackgroundColor(appContext.getResources().getColor(R.color.black_20));
                    maskView.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_width),
                        (int)(density * 10.0f)));
                    maskView.setX(screenSize.x / 2 - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_center_offset)
                            - getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_side_padding)
                            + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_left)
                            + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_circle_size)
                            + getResources().getDimensionPixelSize(R.dimen.startup_tutorial_language_illust_image_gap));
                    maskView.setY(density * 254.0f);
                    contentLayout.addView(maskView);
                    TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, density * 10.0f, 0.0f);
                    AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                    AnimationSet set = new AnimationSet(true);
                    set.addAnimation(translate);
                    set.addAnimation(alpha);
                    set.setDuration(330);
                    topImage.startAnimation(set);
                    triangleView.startAnimation(set);
                    fillCircleView.startAnimation(set);
                    iconImage.startAnimation(set);
                    animationsStarted = true;
                }
            }
            break;
        }
        // Brought forward so the illustration views added above are drawn over the sibling
        // layouts.
        contentLayout.bringToFront();
    }

    /**
     * Fills the triangle whose corners are given in the coordinates of its own canvas. It is added
     * to contentLayout with default parameters and no size of its own, so the corners are in
     * effect measured from the layout's top-left. A new Paint and Path are made on every draw.
     */
    private class TriangleView extends View {
        private float x1, y1, x2, y2, x3, y3;
        private Context context;

        public TriangleView(Context context, float x1, float y1, float x2, float y2, float x3, float y3) {
            super(context);
            this.context = context;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.argb(0, 0, 0, 0));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(context.getResources().getColor(R.color.steel_blue_40));
            Path path = new Path();
            path.moveTo(x1,y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x1,y1);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Animates the arc of an ArcView rather than moving the view. The start is the view's angle
     * when the animation is built. For a start of 1 and an end of 360, the angle at time 0.5 is
     * 180.5.
     */
    private class ArcRotateAnimation extends Animation {
        private ArcView target;
        private float endAngle;
        private float startAngle;

        public ArcRotateAnimation(ArcView arcView, int i) {
            this.startAngle = arcView.getAngle();
            this.endAngle = (float) i;
            this.target = arcView;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float angle = this.startAngle + ((this.endAngle - this.startAngle) * interpolatedTime);
            this.target.setAngle(angle);
            // Only the angle changes and the Transformation is left untouched. requestLayout asks
            // the view to update for its new angle.
            this.target.requestLayout();
        }
    }

    @Override
    public View getView() {
        // Returns the view kept by onCreateView.
        return rootView;
    }

    /**
     * The checks run in order and stop at the first failure: region disabled, then device rooted,
     * then service start. The service start is attempted only when the first two pass, and it has
     * the side effect of starting the service. On failure, a long toast is shown and the activity
     * is finished. Callers then check isFinishing.
     */
    private void verifyRequirements() {

        Integer id = null;
        if (EmoparRegionChecker.isRegionDisabled(TAG)) {
            id = R.string.fragment_region_not_supported;
        } else if (RootDetector.isDeviceRooted(appContext)) {
            id = R.string.fragment_device_is_rooted;
        } else if (!EmoparService.startServiceIfOwner(appContext)) {
            id = R.string.fragment_emopar_cannot_be_started;
        }

        if(id != null) {
            Toast.makeText(getActivity(), id.intValue(), Toast.LENGTH_LONG).show();
            requireActivity().finish();
        }
    }

    /**
     * The message is kept in the arguments so a recreated dialog shows the same text. It must be
     * created through newInstance, because onCreateDialog reads the arguments without a null
     * check.
     */
    public static class ProgressDialogFragment extends DialogFragment {

        public static ProgressDialogFragment newInstance(String message) {
            ProgressDialogFragment fragment = new ProgressDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");

            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(message);
            // On the NFP edition, slot 0 of the scroll indicator on the dialog window gets an
            // empty label and is hidden before the dialog is returned.
            if (EditionUtility.isNfpEdition(getActivity())) {
                ScrollIndicatorHelper scrollIndHelper = ScrollIndicatorHelper.attach(dialog.getWindow());
                scrollIndHelper.setLabel(0, "");
                scrollIndHelper.setVisible(0, false);
                scrollIndHelper.apply();
            }
            return dialog;
        }
    }
}
