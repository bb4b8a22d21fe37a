/*
 * Shows a full-screen activity that can appear over the lock screen and displays gadget content
 * over a wallpaper, with close, detail, retry, yes and listen controls and a pulsing microphone
 * view. Other components steer it in two ways: show intents, which reach updateView from onCreate
 * and onNewIntent and are passed on to FullScreenBackground and FullScreenContents, and local
 * broadcasts, which are handled by a single receiver. It reports back by broadcasting pre-finish
 * and finish actions and by setting a static flag that callers read through isFinished. Pausing
 * schedules a delayed finishActivity check, and resuming makes any pending check fail. In call
 * mode it maps the volume keys to call volume and turns the screen off after two minutes.
 */
package jp.co.welrirel.android.emopar.gripsupporter.overlay;

import interpolator.RevealInterpolator;
import interpolator.AppearInterpolator;

import app.device.TalkStyleSettings;
import app.device.WallpaperBitmapKt;

import easing.EasingFactory;

import app.util.DebugLog;

import audio.AudioModeChecker;

import app.keyguard.KeyguardStateHelper;

import app.gadget.FadingToast;
import app.gadget.InfoViewer;

import app.background.FullScreenBackground;
import app.background.FullScreenContents;
import app.background.ScreenAnimator;

import app.speech2.ProximitySensor;

import power.ScreenOffHandler;

import settings.AppPreferences;

import android.animation.Animator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.DelayedIntentSender;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.preference.SettingVoiceActionActivity;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import jp.co.welrirel.android.systemwrapper.LegacyStub;
import jp.co.welrirel.android.systemwrapper.SettingsWrapper;

/**
 * Serves as its own gesture listener, so a long press opens the info viewer and a tap release
 * shows a toast. It is also the contents callback, so the detail button is offered once a comment
 * or icon appears.
 */
public class FullScreenActivityGadgetView extends Activity implements GestureDetector.OnGestureListener, FullScreenContents.ContentsCallback {
    private static final String TAG = "FullScreenActivityGadgetView";

    /**
     * Duration in milliseconds of every button and panel fade in or fade out built through
     * ScreenAnimator.
     */
    private static final long ANIMATION_TIME = 300;
    /**
     * Extra top offset in dp for the title and divider margins. At density 3.0 it becomes 300 px.
     */
    private static final int PADDING_OFFSET_DP = 100;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity. It
     * runs the delayed close-button shows, the delayed finish checks and the in-call screen-off.
     */
    private final android.os.Handler handler = new android.os.Handler();

    private FrameLayout shadeLayout;
    private Button closeButton;
    private Button detailButton;
    private Button retryButton;

    private Button yesButton;
    private Button listenButton;
    private View micView;

    private InfoViewer infoViewer;
    private GestureDetector gestureDetector;

    private TextView titleView;
    private View divider;

    private FullScreenBackground wallpaperHolder;
    private FullScreenContents gadgetController;

    private String detailUrl;
    /**
     * Wall-clock time of the last onPause. It is -1 while resumed or after destroy, which blocks
     * the pause-based close in finishActivity.
     */
    private long mLastPauseTime = -1;
    /**
     * Taken from ExtraInfoIntent on content updates. A non-null value is what lets
     * showDetailButton reveal the button and lets onDetailClick broadcast the show-info action.
     */
    private PendingIntent infoIntent = null;
    /**
     * Non-null while a suggestion is on screen. In that state the close and detail buttons are
     * kept away and the yes button can appear. PREPARING updates do not reread it, so it survives
     * them.
     */
    private Intent suggestIntent = null;
    /**
     * Set when an end request arrives while InfoViewer is showing. It lets finishActivity close
     * regardless of pause time and makes finishAfterDelay schedule a check. onResume clears it.
     */
    private boolean endRequested = false;
    /**
     * Read from the detail intent. When true, showDetailButton restyles the button with other
     * text, padding and a top icon.
     */
    private boolean showBackupButton;

    private ScreenAnimator animator;

    /**
     * Top safe inset of the display cutout in pixels, recorded by captureTopInset when the balloon
     * title is shown.
     */
    private int safeInsetTop = 0;
    /**
     * Lets forceScreenOff act at most once after arming. onCreate clears it in call mode.
     * forceScreenOff, a close click and onDestroy set it.
     */
    private boolean screenOffForced = true;
    /**
     * Copied from ExtraShowNotOnlyLockScreen. When true, checkKeyguard leaves the screen open even
     * if the device is unlocked.
     */
    private boolean notOnlyLockScreen = false;

    /**
     * Supplies the looper for proximity reads in the SCREEN_OFF branch. It is created here,
     * started in onCreate and quit in onDestroy, so that branch needs onCreate to have run.
     */
    private HandlerThread handlerThread;

    /**
     * Only creates the thread; onCreate starts it.
     */
    public FullScreenActivityGadgetView() {
        handlerThread = new HandlerThread(TAG + "-HandlerThread");
    }

    /**
     * Static so callers can ask through isFinished whether an instance has begun finishing. finish
     * and onDestroy set it, and only resetFinished clears it.
     */
    private static boolean finished = false;

    /**
     * Names carried in the ExtraButtonName string array of show and hide broadcasts. The receiver
     * acts on YES, CLOSE, START_LISTEN and REQUEST_MIC for shows, and on CLOSE and YES for hides.
     */
    public enum ButtonName{
        CLOSE("CLOSE"),
        DETAIL("DETAIL"),
        RETRY("RETRY"),
        YES("YES"),
        START_LISTEN("START_LISTEN"),
        REQUEST_MIC("REQUEST_MIC");

        private String string;

        ButtonName(String string){
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    /**
     * Multiplies by display density without rounding; callers truncate the result with an int
     * cast.
     */
    private static float dpToPx(float dp, Context context){
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Runs from delayed posts. It finishes only while InfoViewer is not showing, and only if an
     * end was requested or the activity has stayed paused long enough. Example: paused at t,
     * checked 3000 ms later, so now - 2990 > t holds and it finishes. If onResume ran in between,
     * mLastPauseTime is -1 and the check fails.
     */
    private void finishActivity() {
        DebugLog.debugLog(TAG, "finishActivity mLastPauseTime=" + mLastPauseTime);

        if (!InfoViewer.isShowing()) {
            // The 2990 ms threshold leaves 10 ms of slack against the 3000 ms delay posted in
            // onPause.
            if (endRequested || (0 < mLastPauseTime && mLastPauseTime < System.currentTimeMillis() - 2990)) {
                finish();
                // In call mode the finish broadcast goes out at once, ahead of the one onDestroy
                // sends.
                if (AudioModeChecker.isInCallMode(this)) {
                    Intent finishIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_FINISH");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
                }
            }
        }
    }

    /**
     * Registered in onCreate for eight local actions and unregistered in onDestroy.
     * LocalBroadcastManager delivers on the main thread, so the branches can change views
     * directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Gives the view one of two drawables depending on focus; a missing view is skipped.
        private void setFocusHighlight(View view, boolean isOn) {
            if (view != null) {
                Drawable background = getDrawable(isOn ? 2131231683 : 2131231682);
                view.setBackground(background);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog(TAG, "onReceive(" + intent.getAction() + ")");

            // Read once per broadcast but used only by the SCREEN_OFF branch.
            boolean conversationMode = TalkStyleSettings.isTalkStylePrepared();

            // While InfoViewer is showing, an end request is only recorded. The later
            // finishActivity or finishAfterDelay then performs the close.
            if (TextUtils.equals("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST", intent.getAction())) {
                if (InfoViewer.isShowing()) {
                    endRequested = true;
                } else {
                    finish();
                }
            } else if (TextUtils.equals("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_BUTTON_HIDE_REQUEST", intent.getAction())) {
                String btns[] = intent.getStringArrayExtra("ExtraButtonName");
                // A missing or empty name list makes the hide request a no-op.
                if(btns == null || btns.length == 0){
                    return;
                }
                // A CLOSE hide takes effect only while the yes button is visible; otherwise the
                // close button stays.
                if (Arrays.asList(btns).contains(ButtonName.CLOSE.toString())) {
                    if (yesButton.getVisibility() == View.VISIBLE) {
                        hideCloseButton();
                    }
                }
                if (Arrays.asList(btns).contains(ButtonName.YES.toString())) {
                    hideYesButton();
                }
            } else if (TextUtils.equals("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_BUTTON_SHOW_REQUEST", intent.getAction())) {
                String btns[] = intent.getStringArrayExtra("ExtraButtonName");
                if(btns == null || btns.length == 0){
                    return;
                }
                // Names are handled in array order; names not matched below are ignored.
                for(String btn:btns){
                    if (btn.equals(ButtonName.YES.toString())) {
                        showYesButton();
                    } else if(btn.equals(ButtonName.CLOSE.toString())){
                        showCloseButton();
                    } else if(btn.equals(ButtonName.START_LISTEN.toString())){
                        // START_LISTEN fades in the listen panel and may show the mic hint.
                        // REQUEST_MIC also reveals the hint text and points the listen button at
                        // the voice settings screen.
                        showListenPanel();
                    } else if(btn.equals(ButtonName.REQUEST_MIC.toString())){
                        showListenButton();
                    }
                }
            } else if (TextUtils.equals("jp.co.welrirel.android.emopar.action.GADGET_ITEM_FOCUS_CHANGED", intent.getAction())){
                // Focus index 0, 1 or 2 highlights one of three views. The default -1, or any
                // other index, clears all three.
                int focusId = intent.getIntExtra("EXTRA_FOCUS_ID", -1);
                setFocusHighlight(findViewById(2131362033), focusId == 0);
                setFocusHighlight(findViewById(2131362044), focusId == 1);
                setFocusHighlight(findViewById(2131362046), focusId == 2);
            } else if (TextUtils.equals("jp.co.welrirel.android.emopa.action.local.ACTION_CLOSE_SYSTEM_DIALOGS", intent.getAction())) {
                final String reason = intent.getStringExtra("reason");
                // Only the homekey reason closes the screen; other dialog-close reasons are
                // ignored.
                if (TextUtils.equals(reason, "homekey")) {
                    DebugLog.debugLog(TAG, "HomeKey enter");
                    finish();
                }
            } else if (TextUtils.equals("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_MIC_ANIMATION_START", intent.getAction())) {
                hideListenButton();
                // Defaults to 1500 ms when the extra is missing.
                long animationDuration = intent.getLongExtra("ExtraAnimationDurationTime", 1500L);
                // The pulse starts only when the mic view has no animation, so repeated start
                // broadcasts do not restart it. It scales from 60% to 100% about the centre over
                // 1500 ms, reversing forever, whatever duration was sent.
                if (micView.getAnimation() == null) {
                    micView.setVisibility(View.VISIBLE);
                    micView.clearAnimation();
                    Animation nAnimation = new ScaleAnimation(0.6f, 1f, 0.6f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    nAnimation.setDuration(1500);
                    nAnimation.setInterpolator(EasingFactory.getInterpolator("easeInOutQuad"));
                    nAnimation.setRepeatCount(Animation.INFINITE);
                    nAnimation.setRepeatMode(Animation.REVERSE);
                    micView.startAnimation(nAnimation);
                }
                LinearLayout micPanel = (LinearLayout) findViewById(2131362594);
                // The duration affects only the panel. A value of 150 ms or less makes it blink
                // between alpha 0.2 and 1 at that period, for example every 100 ms. A longer
                // value, such as the 1500 ms default, clears any blink.
                if (animationDuration <= 150L ) {
                    // short durations make the panel blink
                    Animation blinkAnimation = new AlphaAnimation(0.2f, 1f);
                    blinkAnimation.setDuration(animationDuration);
                    blinkAnimation.setInterpolator(new LinearInterpolator());
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    micPanel.startAnimation(blinkAnimation);
                }else{
                    micPanel.clearAnimation();
                }
            } else if (TextUtils.equals("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_MIC_ANIMATION_STOP", intent.getAction())) {
                // clearAnimation leaves the mic view with no animation, so the next start
                // broadcast can begin a new pulse.
                micView.clearAnimation();
                micView.setVisibility(View.INVISIBLE);
            } else if ("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF".equals(intent.getAction()) && conversationMode && ProximitySensor.hasProximitySensor(getApplicationContext())) {
                ProximitySensor proximitySensor = new ProximitySensor(getApplicationContext(),new Handler(handlerThread.getLooper()));
                if (proximitySensor.readProximityValue(500L) > 0) {
                    finish();
                }
            } else {
                finish();
            }
        }
    };

    /**
     * Called from onResume. It closes the screen on an unlocked device unless the intent allowed
     * other screens or a call is active.
     */
    protected void checkKeyguard() {
        if (!notOnlyLockScreen && !AudioModeChecker.isInCallMode(this)) {
            if (!KeyguardStateHelper.isKeyguardLocked(FullScreenActivityGadgetView.this)) {
                DebugLog.debugLog(TAG, "KeyGuard is not locked");
                finish();
            }
        }
    }

    /**
     * Must run after setContentView and before updateView, which uses both helpers.
     */
    protected void initHelpers() {
        final FrameLayout wallpaperRoot = findViewById(2131361911);
        wallpaperHolder = new FullScreenBackground(this, wallpaperRoot, handler);

        final RelativeLayout gadgetRoot = findViewById(2131362492);
        gadgetController = new FullScreenContents(this, gadgetRoot, handler, this);
    }

    /**
     * Both contents callbacks only request the detail button; showDetailButton applies its own
     * conditions.
     */
    @Override
    public void onCommentShown() {
        showDetailButton();
    }

    @Override
    public void onIconShown() {
        showDetailButton();
    }

    /**
     * Acts only when the volume control stream is the voice-call stream. Volume down and up then
     * change call volume with the system UI and consume the key. The matching key-up is consumed
     * too, so no default handling follows. All other keys and streams go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getVolumeControlStream() != AudioManager.STREAM_VOICE_CALL) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null == audioMgr) {
            return super.dispatchKeyEvent(event);
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        return true;
                    default:
                        break;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return true;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every close path in this class ends here, so the flag and the pre-finish broadcast always
     * come before the real finish. onDestroy later sends the finish broadcast.
     */
    @Override
    public void finish() {
        DebugLog.debugLog(TAG, "finish");

        markFinished();

        Intent finishIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PRE_FINISH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);

        super.finish();
    }

    /**
     * On a tap release, a short toast appears only while a detail URL is set.
     */
    protected void onRelease() {
        if (detailUrl != null) {
            final String msg = getResources().getString(2131886720);
            new FadingToast(this).showFor(msg, 1000L);
        }
    }

    /**
     * Gadgets whose id starts with NewsSpeak are prepared through prepare with 5000L. Others use
     * prepareImmediately. The viewer is shown only if it reports prepared right after that call.
     */
    private void onLongPressInfo() {
        final String gadgetId = AppPreferences.getInstance().getString("KeyGadgetInfoName");
        if (gadgetId != null && gadgetId.startsWith("NewsSpeak")) {
            infoViewer.prepare(detailUrl, 5000L);
        } else {
            infoViewer.prepareImmediately(detailUrl);
        }

        if (infoViewer.isPrepared()) {
            infoViewer.show();
        }
    }

    /**
     * Branches on ExtraShowReason. PREPARING_ON_DOCK sets a built-in wallpaper, PREPARING sets the
     * background and clock once, and any other reason hands new content to the contents
     * controller. It is called from onCreate and onNewIntent.
     */
    protected void updateView(Intent intent) {
        String reason = intent.getStringExtra("ExtraShowReason");

        // Every reason except PREPARING replaces the suggest intent, possibly with null, even when
        // the extra is missing.
        if (!GadgetViewer.ShowReason.PREPARING.toString().equals(reason)) {
            suggestIntent = intent.getParcelableExtra("ExtraSuggestIntent");
        }

        final Intent detailIntent = intent.getParcelableExtra("ExtraDetailIntent");
        // Cleared on each call. It is set only when the detail intent carries data and no
        // suggestion is active.
        detailUrl = null;
        if (detailIntent != null && detailIntent.getData() != null && suggestIntent == null) {
            detailUrl = detailIntent.getData().toString();
        }
        DebugLog.debugLog(TAG, "updateView() reason=" + reason + ", childUrl=" + detailUrl);

        boolean showRetryButton = false;
        // Without a detail intent, retry stays off and showBackupButton keeps its earlier value.
        if (detailIntent != null) {
            showRetryButton = detailIntent.getBooleanExtra("EmoMemoReply", false);
            showBackupButton = detailIntent.getBooleanExtra("SHOW_BACKUP_BUTTON", false);
        }

        // The docked case loads the asset as the window background and records its name in
        // wallpaperHolder. Unless a suggestion is active, the close button appears at once rather
        // than after 300 ms.
        if (GadgetViewer.ShowReason.PREPARING_ON_DOCK.toString().equals(reason)) {
            final View decor = getWindow().getDecorView();
            try {
                InputStream inputStream = getResources().getAssets().open("fullscreen/fullscreen_wallpaper_normal.webp");
                Drawable wallpaper = Drawable.createFromStream(inputStream, "");
                inputStream.close();
                decor.setBackground(wallpaper);
                wallpaperHolder.setCurrentImage("fullscreen/fullscreen_wallpaper_normal.webp");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (suggestIntent == null)
                showCloseButton();
            else
                hideCloseButton();
        } else if (GadgetViewer.ShowReason.PREPARING.toString().equals(reason)) {
            // PREPARING acts only while no background image has been recorded. Once one is set,
            // later PREPARING intents change nothing.
            if (wallpaperHolder.getCurrentImage() == null) {
                if (suggestIntent == null)
                    handler.postDelayed(() -> showCloseButton(), 300);
                else
                    hideCloseButton();

                wallpaperHolder.setImage(intent);
                gadgetController.showClock();
            }
        } else {
            // The info intent is replaced on every content update. The two layout ids checked
            // below clear it, so the detail button cannot appear for them.
            infoIntent = intent.getParcelableExtra("ExtraInfoIntent");
            RemoteViews gadgetView = intent.getParcelableExtra("ExtraGadgetView");
            RemoteViews fullScreenGadgetView = intent.getParcelableExtra("ExtraFullScreenGadgetView");
            if (fullScreenGadgetView != null && (fullScreenGadgetView.getLayoutId() == 2131558586 || fullScreenGadgetView.getLayoutId() == 2131558587)) {
                infoIntent = null;
            }

            // Without a gadget view nothing else changes, though the info intent has already been
            // replaced.
            if (gadgetView != null) {
                hideDetailButton();
                hideRetryButton();
                hideYesButton();

                // Every child of the content root slides out before the new content is passed on.
                final RelativeLayout rootView = findViewById(2131362492);
                for (int i = 0; i < rootView.getChildCount(); i++) {
                    View view = rootView.getChildAt(i);
                    Animator showAnimator = animator.createTransition(view, ScreenAnimator.TransitionType.TEXT_SLIDE_OUT);
                    showAnimator.start();
                    DebugLog.debugLog(TAG, "updateView() TEXT_SLIDE_OUT animatorSet.start()");
                }

                // The close button reappears after 300 ms unless a suggestion is active.
                if (suggestIntent == null)
                    handler.postDelayed(() -> showCloseButton(), 300);
                else
                    hideCloseButton();

                // The shade is visible when the extra is missing.
                boolean mShowShade = intent.getBooleanExtra("ExtraShowShade", true);
                if (!mShowShade) {
                    DebugLog.debugLog(TAG, "not show shade");
                    shadeLayout.setVisibility(View.INVISIBLE);
                } else {
                    DebugLog.debugLog(TAG, "show shade");
                    shadeLayout.setVisibility(View.VISIBLE);
                }

                // The background is chosen first so that its image name can travel to the contents
                // controller in ExtraSetBackground.
                wallpaperHolder.setImage(intent);
                intent.putExtra("ExtraSetBackground", wallpaperHolder.getCurrentImage());
                gadgetController.handleShowIntent(intent);

                // The retry button was hidden at the start of this branch and returns only when
                // the detail intent asks for it.
                if (showRetryButton) {
                    showRetryButton();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debugLog(TAG, "onCreate");

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_CLOSE_SYSTEM_DIALOGS");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_BUTTON_HIDE_REQUEST");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_BUTTON_SHOW_REQUEST");
        intentFilter.addAction("jp.co.welrirel.android.emopar.action.GADGET_ITEM_FOCUS_CHANGED");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_MIC_ANIMATION_START");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_MIC_ANIMATION_STOP");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        // Started before updateView and before any broadcast whose handling needs its looper.
        handlerThread.start();

        // When this stream is the voice-call stream, dispatchKeyEvent takes over the volume keys.
        setVolumeControlStream(AppPreferences.getInstance().getInt("KEY_SPEAK_AUDIO_STREAM",
                DeviceCapability.getCapabilityLevel(getApplicationContext())));

        // The layout must be set before any findViewById below.
        setContentView(2131558584);

        animator = ScreenAnimator.getInstance(this);

        // FLAG_SHOW_WHEN_LOCKED lets the window appear over the keyguard. Together with the
        // immersive flags below, the content covers the whole screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The device wallpaper is the first background when it can be loaded. A docked PREPARING
        // intent may replace it in updateView.
        final Bitmap wallpaper = WallpaperBitmapKt.loadWallpaperBitmap(getApplicationContext());
        if (wallpaper != null) {
            Drawable d = new BitmapDrawable(getResources(), wallpaper);
            decorView.setBackground(d);
        }

        shadeLayout = findViewById(2131362493);

        // Each button starts invisible, and the show helpers act only on INVISIBLE views, so this
        // starting state is needed for the first fade in.
        closeButton = findViewById(2131362080);
        closeButton.setOnClickListener(this::onCloseClick);
        closeButton.setVisibility(View.INVISIBLE);

        detailButton = findViewById(2131362390);
        detailButton.setOnClickListener(this::onDetailClick);
        detailButton.setVisibility(View.INVISIBLE);

        retryButton = findViewById(2131362822);
        retryButton.setOnClickListener(this::onRetryClick);
        retryButton.setVisibility(View.INVISIBLE);

        yesButton = findViewById(2131363223);
        yesButton.setOnClickListener(this::onYesClick);
        yesButton.setVisibility(View.INVISIBLE);

        // The listen button itself stays visible; only its panel is hidden below.
        listenButton = findViewById(2131362940);
        listenButton.setOnClickListener(this::onListenClick);

        LinearLayout listenPanel = findViewById(2131362941);
        listenPanel.setVisibility(View.INVISIBLE);
        // Display-cutout insets reposition the listen and mic panels each time insets are
        // dispatched.
        listenPanel.setOnApplyWindowInsetsListener((view, windowInsets) -> applyBottomInsets(listenPanel, view, windowInsets));

        micView = findViewById(2131362593);
        micView.setVisibility(View.INVISIBLE);

        infoViewer = InfoViewer.create(this);

        gestureDetector = new GestureDetector(this, this);

        infoViewer.resume();

        titleView = (TextView)findViewById(2131361904);
        divider = findViewById(2131362829);
        View margin =  findViewById(2131362109);
        // With the balloon tip, the title and divider stay visible and the top cutout inset is
        // recorded. Without it, the title, divider and margin view are removed from layout.
        if(TalkStyleSettings.shouldShowBalloonTip(this)){
            titleView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            titleView.setOnApplyWindowInsetsListener((view, windowInsets) -> captureTopInset(view, windowInsets));
        } else {
            titleView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            margin.setVisibility(View.GONE);
        }
        // A tap on the margin view hides the title and divider, then makes the view unclickable so
        // it responds only once.
        margin.setOnClickListener(view -> hideInfoViews(margin, view));
        initHelpers();
        updateView(getIntent());

        // The lock-timeout setting is written into the window attributes by reflection, then the
        // attributes are reapplied. A failed write is only printed, and the attributes are still
        // set.
        long timeout = getUserActivityTimeout();
        DebugLog.debugLog(TAG, "UserActivityTimeout set:" + timeout);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        try {
            //timeout reflect
            setPrivateField(lp, "userActivityTimeout", timeout);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        getWindow().setAttributes(lp);

        //通話画面表示時は、一定時間後強制的にスクリーンオフ
        if (AudioModeChecker.isInCallMode(this)) {
            // Clearing the flag arms forceScreenOff. It fires after 2 * 60 * 1000 = 120000 ms
            // unless a close click or onDestroy has already set the flag.
            screenOffForced = false;
            handler.postDelayed(() -> forceScreenOff(), 2 * 60 * 1000);
        }

        // Sent on every creation of the screen.
        Intent mUnlockApologyScreenIntent = new Intent("jp.co.welrirel.android.emopar.gripsupporter.gadget.Unlock.finish");
        LocalBroadcastManager.getInstance(this).sendBroadcast(mUnlockApologyScreenIntent);

        // Read at the end of onCreate; onResume runs checkKeyguard after this.
        notOnlyLockScreen = getIntent().getBooleanExtra("ExtraShowNotOnlyLockScreen", false);
    }

    /**
     * Acts only when a cutout is reported. The listen panel's bottom margin becomes the safe
     * bottom inset plus a dimension, for example 40 px + 48 px = 88 px, and the mic panel copies
     * it. The insets are returned unchanged, not consumed.
     */
    private WindowInsets applyBottomInsets(LinearLayout listenPanel, View view, WindowInsets windowInsets) {
        WindowInsets result = windowInsets;
        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout != null) {
            int bottom = displayCutout.getSafeInsetBottom();
            int size = getResources().getDimensionPixelSize(2131165470);

            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) listenPanel.getLayoutParams();
            param.bottomMargin = bottom + size;
            listenPanel.setLayoutParams(param);

            LinearLayout micPanel = (LinearLayout) findViewById(2131362594);
            ViewGroup.MarginLayoutParams micParam = (ViewGroup.MarginLayoutParams) micPanel.getLayoutParams();
            micParam.bottomMargin = param.bottomMargin;
            micPanel.setLayoutParams(micParam);
        }

        return result;
    }

    /**
     * Records the top safe inset when a cutout exists and passes the insets on unchanged.
     */
    private WindowInsets captureTopInset(View root, WindowInsets windowInsets) {
        {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                int top = displayCutout.getSafeInsetTop();
                safeInsetTop = top;
            }
        }
        {
            return windowInsets;
        }
    }


    private void hideInfoViews(View view, View view1) {
        titleView.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        view.setClickable(false);
    }

    /**
     * In call mode the screen is turned off now unless that already happened. Setting the flag
     * afterwards makes the pending 120000 ms post a no-op.
     */
    @Override
    protected void onDestroy() {
        DebugLog.debugLog(TAG, "onDestroy");
        if (AudioModeChecker.isInCallMode(this)) {
            forceScreenOff();
        }
        screenOffForced = true;

        mLastPauseTime = -1;
        infoViewer.dismiss();
        infoViewer.destroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Intent finishIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_FINISH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishIntent);
        markFinished();

        // quitSafely lets already due messages run before the thread's looper stops.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        onLongPressInfo();
    }

    /**
     * The instance is reused for new show intents. getIntent still returns the first intent, so
     * notOnlyLockScreen keeps its original value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.debugLog(TAG, "onNewIntent");
        super.onNewIntent(intent);
        updateView(intent);
    }

    /**
     * Outside conversation mode a finish check runs 3000 ms after pausing. In conversation mode
     * pausing alone never closes the screen.
     */
    @Override
    protected void onPause() {
        DebugLog.debugLog(TAG, "onPause");
        super.onPause();
        mLastPauseTime = System.currentTimeMillis();

        boolean conversationMode = TalkStyleSettings.isTalkStylePrepared();

        if(!conversationMode) {
            handler.postDelayed(() -> finishActivity(), 3000);
        }
    }

    /**
     * Resetting both fields makes any finish check still pending from an earlier pause fail.
     */
    @Override
    protected void onResume() {
        DebugLog.debugLog(TAG, "onResume");
        super.onResume();
        mLastPauseTime = -1;
        endRequested = false;

        checkKeyguard();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A single tap release runs onRelease; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            onRelease();
        }
        return false;
    }

    /**
     * The gesture detector sees every event first. Any action other than down or move, such as up
     * or cancel, dismisses the info viewer and may schedule a finish.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                finishAfterDelay();
        }
        return false;
    }

    /**
     * A finish check is posted 6000 ms later only when an end was requested. It succeeds if
     * endRequested is still true at that point, meaning onResume has not run.
     */
    private void finishAfterDelay() {
        infoViewer.dismiss();
        if (endRequested) {
            handler.postDelayed(() -> finishActivity(), 6000);
        }
    }

    /**
     * The button is disabled and made invisible before the fade-out starts; nothing happens if it
     * is already hidden.
     */
    private void hideCloseButton() {
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeButton.setEnabled(false);
            closeButton.setVisibility(View.INVISIBLE);
            Animator fadeOutAnimator = animator.createAnimator(closeButton, ScreenAnimator.AnimationType.FADE_OUT, ANIMATION_TIME, new RevealInterpolator());
            fadeOutAnimator.start();
        }
    }

    /**
     * The detail button is withdrawn only when there is no info intent or a suggestion is active.
     * Otherwise it stays visible across content updates.
     */
    private void hideDetailButton() {
        if (infoIntent == null || suggestIntent != null) {
            if (detailButton.getVisibility() == View.VISIBLE) {
                DebugLog.debugLog(TAG, "DetailButton TEXT_SLIDE_OUT animatorSet.start()");
                Animator fadeOutAnimator = animator.createAnimator(detailButton, ScreenAnimator.AnimationType.FADE_OUT, ANIMATION_TIME, new RevealInterpolator());
                fadeOutAnimator.start();
                detailButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void hideRetryButton() {
        if (retryButton.getVisibility() == View.VISIBLE) {
            DebugLog.debugLog(TAG, "RetryButton TEXT_SLIDE_OUT animatorSet.start()");
            final Animator fadeOutAnimator = animator.createAnimator(retryButton, ScreenAnimator.AnimationType.FADE_OUT, ANIMATION_TIME, new RevealInterpolator());
            fadeOutAnimator.start();
            retryButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the listen panel rather than the button and disables the button so it cannot be
     * clicked while hidden.
     */
    private void hideListenButton() {
        LinearLayout listenPanel = (LinearLayout) findViewById(2131362941);
        if (listenPanel.getVisibility() == View.VISIBLE) {
            listenButton.setEnabled(false);
            listenPanel.setVisibility(View.INVISIBLE);
            Animator fadeOutAnimator = animator.createAnimator(listenPanel, ScreenAnimator.AnimationType.FADE_OUT, ANIMATION_TIME, new RevealInterpolator());
            fadeOutAnimator.start();
        }
    }

    private void hideYesButton() {
        if (yesButton.getVisibility() == View.VISIBLE) {
            yesButton.setEnabled(false);
            DebugLog.debugLog(TAG, "YesButton TEXT_SLIDE_OUT animatorSet.start()");
            final Animator fadeOutAnimator = animator.createAnimator(yesButton, ScreenAnimator.AnimationType.FADE_OUT, ANIMATION_TIME, new RevealInterpolator());
            fadeOutAnimator.start();
            yesButton.setVisibility(View.INVISIBLE);
        }
    }

    private void markFinished() {
        finished = true;
    }

    /**
     * The only place the static flag goes back to false.
     */
    static public void resetFinished() {
        finished = false;
    }

    static public boolean isFinished() {
        return finished;
    }

    /**
     * Performs the screen-off only during a call, and only once after onCreate arms it.
     */
    private void forceScreenOff() {
        DebugLog.debugLog(TAG, "forceScreenOff");
        //通話モード中、2分後に強制的に電源ボタンと同じ動作を行うメソッド
        if (AudioModeChecker.isInCallMode(this)) {
            if (!screenOffForced) {
                LegacyStub.ignore(this, ScreenOffHandler.class.getName());
                screenOffForced = true;
            }
        }
    }

    /**
     * Persisted in default shared preferences. Once the listen click or a hint tap sets it,
     * setMicButtonVisible never shows the hint again.
     */
    private boolean isMicButtonGone(){
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_key_fullscreen_mic_button_already_gone", false);
    }

    private void setMicButtonGone(boolean isGone){
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("pref_key_fullscreen_mic_button_already_gone", isGone).apply();
    }

    /**
     * Setting the flag before finishing means onDestroy's in-call screen-off is skipped when the
     * user closes with this button. While InfoViewer shows, it falls back to finishAfterDelay.
     */
    private void onCloseClick(View view) {
        DebugLog.debugLog(TAG, "onClick() mCloseButton");
        if (!InfoViewer.isShowing()) {
            screenOffForced = true;
            finish();
        } else {
            DebugLog.debugLog(TAG, "onClick() showing InfoChildViewer");
            finishAfterDelay();
        }
    }

    /**
     * Only with an info intent and no visible InfoViewer does it broadcast show-info and close.
     * Otherwise it dismisses the viewer and may schedule a finish.
     */
    private void onDetailClick(View view) {
        DebugLog.debugLog(TAG, "onClick() mDetailButton");
        if (!InfoViewer.isShowing() && infoIntent != null) {
            Intent infoIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO");
            LocalBroadcastManager.getInstance(this).sendBroadcast(infoIntent);
            finish();
        } else {
            DebugLog.debugLog(TAG, "onClick() InfoIntent is null or showing InfoChildViewer");
            finishAfterDelay();
        }
    }

    /**
     * Only broadcasts the retry action; the screen stays open.
     */
    private void onRetryClick(View view) {
        DebugLog.debugLog(TAG, "onClick() mRetryButton");
        Intent retryIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_EMOMEMO_RETRY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(retryIntent);
    }

    /**
     * The yes broadcast goes out only with a suggestion, but the yes and close buttons are hidden
     * in either case.
     */
    private void onYesClick(View view) {
        DebugLog.debugLog(TAG, "onClick() mYesButton");
        if (suggestIntent != null) {
            Intent yesIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PUSH_YES");
            LocalBroadcastManager.getInstance(this).sendBroadcast(yesIntent);
        }

        hideYesButton();
        hideCloseButton();
    }

    /**
     * Starts recognition through a broadcast and hides the mic hint for good. onCreate installs
     * this handler; showListenButton swaps it for requestMicPermission.
     */
    private void onListenClick(View view) {
        DebugLog.debugLog(TAG, "onClick() mListenButton");
        Intent startRecognitionIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_RECOGNITION_START");
        LocalBroadcastManager.getInstance(this).sendBroadcast(startRecognitionIntent);
        setMicButtonVisible(false);
        setMicButtonGone(true);
    }

    /**
     * Nothing happens while a suggestion is active or no info intent exists. The button fades in
     * only from INVISIBLE.
     */
    private void showDetailButton() {
        if (suggestIntent != null || infoIntent == null) {
            return;
        }
        if (this.detailButton.getVisibility() == View.INVISIBLE) {
            // The restyling is applied before the fade and remains on the button for later shows.
            if (showBackupButton) {
                detailButton.setText(getString(2131886713));
                detailButton.setPadding(detailButton.getPaddingLeft(), getResources().getDimensionPixelSize(2131165455) , detailButton.getPaddingRight() , getResources().getDimensionPixelSize(2131165454));
                Drawable img = getResources().getDrawable( 2131231653 );
                detailButton.setCompoundDrawablesWithIntrinsicBounds( null, img, null, null );
            }
            DebugLog.debugLog(TAG, "DetailButton TEXT_SLIDE_IN animatorSet.start()");
            detailButton.setAlpha(0f);
            detailButton.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(detailButton, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
    }

    /**
     * The hint is shown only if it has not been dismissed before, exists and is currently
     * INVISIBLE; its click handler is attached at that moment.
     */
    private void setMicButtonVisible(boolean isVisible) {
        View listenButton = findViewById(2131361903);
        if (isVisible) {
            if (!isMicButtonGone() && listenButton != null && listenButton.getVisibility() == View.INVISIBLE) {
                listenButton.setVisibility(View.VISIBLE);
                listenButton.setOnClickListener(v -> onMicHintClick(v));
            }
        } else {
            listenButton.setVisibility(View.INVISIBLE);
        }
    }

    private void onMicHintClick(View v) {
        setMicButtonVisible(false);
        setMicButtonGone(true);
    }

    /**
     * Reveals the hint text and fades in the listen panel if needed. The listen button then opens
     * the voice settings screen instead of starting recognition.
     */
    private void showListenButton() {
        View hintTextView = (TextView)findViewById(2131362638);
        if (hintTextView.getVisibility() == View.INVISIBLE) {
            hintTextView.setVisibility(View.VISIBLE);
        }
        //音声認識ボタンの表示
        LinearLayout listenPanel = (LinearLayout) findViewById(2131362941);
        if (listenPanel.getVisibility() == View.INVISIBLE) {
            listenPanel.setAlpha(0f);
            listenButton.setEnabled(true);
            listenPanel.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(listenPanel, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
        listenButton.setOnClickListener(this::requestMicPermission);
    }


    /**
     * Opens the voice action settings through a delayed intent, with CLEAR_TOP set and this
     * class's settings activity named as the origin.
     */
    private void requestMicPermission(View view){
        DebugLog.debugLog(TAG, "onClick() mListenButton micRequest");
        Intent intent = new Intent(getApplicationContext(), SettingVoiceActionActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("from", EmoparSettingActivity.class.getName());
        startActivity(DelayedIntentSender.createTypedDelayedIntent(getApplicationContext(), intent, "ActionBar", "RequestMic", true, true, "gadget"));
    }

    /**
     * Starting from alpha 0 with the view visible lets the fade-in animate from fully transparent.
     */
    private void showCloseButton() {
        if (closeButton.getVisibility() == View.INVISIBLE) {
            closeButton.setAlpha(0f);
            closeButton.setEnabled(true);
            closeButton.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(closeButton, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
    }

    private void showRetryButton() {
        if (this.retryButton.getVisibility() == View.INVISIBLE) {
            DebugLog.debugLog(TAG, "RetryButton TEXT_SLIDE_IN animatorSet.start()");
            retryButton.setAlpha(0f);
            retryButton.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(retryButton, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
    }

    private void showListenPanel() {
        LinearLayout listenPanel = (LinearLayout) findViewById(2131362941);
        if (listenPanel.getVisibility() == View.INVISIBLE) {
            listenPanel.setAlpha(0f);
            listenButton.setEnabled(true);
            listenPanel.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(listenPanel, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
        setMicButtonVisible(true);
    }

    /**
     * Unlike the other show helpers it does not check the current visibility, so a repeated show
     * restarts the fade. It requires a suggestion.
     */
    private void showYesButton() {
        if (suggestIntent != null) {
            DebugLog.debugLog(TAG, "YesButton TEXT_SLIDE_IN animatorSet.start()");
            yesButton.setEnabled(true);
            yesButton.setAlpha(0f);
            yesButton.setVisibility(View.VISIBLE);
            Animator fadeInAnimator = animator.createAnimator(yesButton, ScreenAnimator.AnimationType.FADE_IN, ANIMATION_TIME, new AppearInterpolator());
            fadeInAnimator.start();
        }
    }

    /**
     * The margins are reapplied on each focus change while the balloon tip is enabled. They are
     * fixed values, so repeated calls give the same layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(TalkStyleSettings.shouldShowBalloonTip(this)){
            applyWindowMargins(titleView, divider);
        }
    }

    /**
     * Example at density 2.0: padding is 200 px, the title's top margin is 16 + 200 = 216 px, and
     * the divider's top margin is 200 px.
     */
    private void applyWindowMargins(View titleView, View divider) {
        ViewGroup.MarginLayoutParams title = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
        ViewGroup.MarginLayoutParams div = (ViewGroup.MarginLayoutParams)divider.getLayoutParams();
        int paddingPx = (int)dpToPx(PADDING_OFFSET_DP, this);
        title.setMargins(title.leftMargin, (int)dpToPx(8, this) + paddingPx, title.rightMargin, 0);
        titleView.setLayoutParams(title);
        div.setMargins(0, paddingPx, 0, 0);
        divider.setLayoutParams(div);
    }

    /**
     * A setting of 0 to 3 selects 5000, 10000, 15000 or 20000 ms. A missing value (-1) or one out
     * of range falls back to index 0. For example, 2 gives 15000.
     */
    private long getUserActivityTimeout() {
        int timeout = SettingsWrapper.getIntSetting("display_lock_timeout", -1);
        long timeouts[] = {5000L, 10000L, 15000L, 20000L};
        return timeouts[(timeout < 0 || timeout >= 4) ? 0 : timeout];
    }

    /**
     * Walks from the object's class up toward Object and writes the value into the first declared
     * field with that name. Any throwable at a level is ignored and the search continues upward.
     * If no class declares the field, it returns without a change.
     */
    private static void setPrivateField(Object object, String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        Class<?> cls = object.getClass();
        while (cls != Object.class) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, value);
                return;
            } catch (Exception | Error ignore) {
            }
            cls = cls.getSuperclass();
        }
    }

};
