/*
 * Shows a gadget built from RemoteViews in a full-width overlay window and drives its icons and
 * fades through a small state machine. The public entry points post ACTION_* messages to a
 * main-looper handler, which runs the matching internal method, so state and views change on one
 * thread in posting order. start moves a gadget from NO_GADGET to START. pause and the end of the
 * icon fade move it to READY_TO_FADEOUT and then READY_TO_CLEAR. A second click can move it to an
 * ELEVATED state, and clear moves it to ALL_CLEARING. resetState returns it to NO_GADGET and takes
 * the window down. The constructor queues ACTION_INIT first, so the window parameters exist before
 * any start is handled.
 */
package app.gadget;

import app.device.NotificationIds;

import app.effect.DisplayEffectLite;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;

public class LiteGadgetView implements Gadget, View.OnClickListener {
    private static final String TAG = "LiteGadgetView";
    /**
     * handleClick compares states by their numbers 1 and 2, so these values must not change.
     */
    private static final int STATE_NO_GADGET = 0;
    private static final int STATE_START = 1;
    private static final int STATE_READY_TO_FADEOUT = 2;
    private static final int STATE_READY_TO_CLEAR = 3;
    private static final int STATE_ALL_CLEARING = 6;
    private static final int STATE_ELEVATED_AND_READY_TO_CLEAR = 4;
    private static final int STATE_ELEVATED = 5;
    private static final int ACTION_DRAW = 2;
    private static final int ACTION_START = 1;
    private static final int ACTION_CLEAR = 3;
    private static final int ACTION_FADE_EFFECT_COMMAND = 6;
    private static final int ACTION_FADEOUT_COMPLETE = 9;
    private static final int ACTION_ALL_CLEAR_END_COMMAND = 7;
    private static final int ACTION_INIT = 0;
    private static final int ACTION_CLEAR_FORCE = 4;
    private static final int ACTION_CLICK = 8;

    private Context context;
    private RemoteViews remoteViews;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout gadgetLayout;
    private View rootView;
    private ImageView iconPrimary;
    private ImageView iconMiddle;
    private ImageView iconHidden;
    /**
     * Recreated on each inflate and bound to the primary icon; stopped in resetState.
     */
    private DisplayEffectLite pulseAnimator;
    /**
     * Arrives with each draw. When it is null, a second click dismisses instead of elevating.
     */
    private PendingIntent pendingIntent;
    /**
     * Set by the first click on a non-empty gadget so the next click takes the elevated path; only
     * resetState clears it.
     */
    private boolean scaled;
    private int state = STATE_NO_GADGET;
    private Handler handler;

    public interface GadgetListener {
        void onElevatedClick(PendingIntent pendingIntent);

        void onDismiss();

        void onExpand();
    }

    private GadgetListener listener;

    public LiteGadgetView(Context ctx, GadgetListener l) {
        context = ctx;
        listener = l;
        // Message codes are the ACTION_* constants. Unknown codes are ignored.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    default:
                        break;
                    case ACTION_INIT:
                        setupWindow();
                        break;
                    case ACTION_START:
                        startInternal();
                        break;
                    case ACTION_DRAW:
                        // The views and their pending intent arrive together, so a start queued
                        // before them cannot reset the intent after it is stored.
                        Object[] drawArgs = (Object[]) msg.obj;
                        pendingIntent = (PendingIntent) drawArgs[1];
                        if (drawArgs[0] instanceof RemoteViews)
                            drawInternal((RemoteViews) drawArgs[0]);
                        break;
                    case ACTION_CLEAR:
                        clearInternal();
                        break;
                    case ACTION_FADE_EFFECT_COMMAND:
                        startFadeoutEffect();
                        break;
                    case ACTION_CLEAR_FORCE:
                        forceClearInternal();
                        break;
                    case ACTION_FADEOUT_COMPLETE:
                        onFadeoutComplete();
                        break;
                    case ACTION_ALL_CLEAR_END_COMMAND:
                        onClearAnimEnd();
                        break;

                    case ACTION_CLICK:
                        handleClick();
                        break;
                }
            }
        };


        handler.sendEmptyMessage(ACTION_INIT);
    }

    /**
     * Any gadget still showing is torn down first, because a fresh rootView replaces the old one
     * here and resetState removes rootView only while the state is not NO_GADGET. The alphas show
     * the primary and middle icons and leave the hidden one transparent, which is the starting
     * point startFadeoutEffect fades from. The method relies on setupWindow having set
     * windowManager and layoutParams.
     */
    private void startInternal() {
        DebugLog.debugLog(TAG, "startInternal() " + state);
        if (state != STATE_NO_GADGET) {
            resetState();
        }
        inflateViews();
        iconPrimary.setImageAlpha(255);
        iconMiddle.setImageAlpha(255);
        iconHidden.setImageAlpha(0);
        setState(STATE_START);
        windowManager.addView(rootView, layoutParams);
        pulseAnimator.startEffect(0, null, false);
    }

    private void setState(int targetState) {
        DebugLog.debugLog(TAG, "Change status " + state + " -> " + targetState);
        state = targetState;
    }

    /**
     * Resets only if the gadget is still ALL_CLEARING. An end message that arrives after a new
     * start therefore does not tear down the new gadget.
     */
    private void onClearAnimEnd() {
        DebugLog.debugLog(TAG, "clearAnimEndInternal() " + state);
        if (state == STATE_ALL_CLEARING) {
            resetState();
        }
    }

    private void clearInternal() {
        DebugLog.debugLog(TAG, "clearInternal() " + state);
        // Clearing with no gadget, or clearing twice, does nothing. In the second case the first
        // fade's end message still resets.
        if (state == STATE_NO_GADGET || state == STATE_ALL_CLEARING) {
            return;
        }

        Animation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeAnim.setDuration(300);
        fadeAnim.setFillAfter(true);
        // Fades the views still visible in each state. Before elevation that is the layout and
        // both icons. In ELEVATED the elevate animation has already faded the layout, so only the
        // icons fade. In READY_TO_CLEAR the primary and middle icons are already at alpha 0, so
        // the layout and hidden icon fade. In ELEVATED_AND_READY_TO_CLEAR only the hidden icon
        // fades.
        switch (state) {

            case STATE_READY_TO_FADEOUT:
            case STATE_START:
                gadgetLayout.startAnimation(fadeAnim);
                iconMiddle.startAnimation(fadeAnim);
                iconPrimary.startAnimation(fadeAnim);
                break;
            case STATE_ELEVATED:
                iconMiddle.startAnimation(fadeAnim);
                iconPrimary.startAnimation(fadeAnim);
                break;
            case STATE_ELEVATED_AND_READY_TO_CLEAR:
                iconHidden.startAnimation(fadeAnim);
                break;
            case STATE_READY_TO_CLEAR:
                gadgetLayout.startAnimation(fadeAnim);
                iconHidden.startAnimation(fadeAnim);
                break;
            default:
                break;
        }

        // The end does not reset directly; it posts ACTION_ALL_CLEAR_END_COMMAND, so the reset is
        // queued behind any messages already waiting.
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                DebugLog.debugLog(TAG, "clearInternal() onAnimationEnd");
                handler.sendEmptyMessage(ACTION_ALL_CLEAR_END_COMMAND);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                DebugLog.debugLog(TAG, "clearInternal() onAnimationStart");
            }
        });
        // The state is set after the switch so the switch picks views by the state being cleared.
        setState(STATE_ALL_CLEARING);
    }

    private void handleClick() {


        // The first click (scaled false) enlarges the gadget. The second click either dismisses,
        // or, when a pending intent is present, plays the elevate animation and hands the intent
        // to the listener.
        if (scaled) {

            // With no intent to hand over, the second click just dismisses and fades out.
            if (pendingIntent == null) {
                DebugLog.debugLog(TAG, "finish by click on elevated");

                if (listener != null) {
                    listener.onDismiss();
                }
                clearInternal();

                return;
            }

            AnimationSet elevatedAnim = new AnimationSet(true);

            Animation fadeAlphaAnim = new AlphaAnimation(1.0F, 0.0F);
            fadeAlphaAnim.setDuration(500);
            fadeAlphaAnim.setFillAfter(true);

            Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.80F);
            translateAnim.setDuration(500);
            translateAnim.setFillAfter(true);

            // The scale stays at 1.1 throughout, where the first click's scale-up ended. The set
            // also fades the layout out and slides it down by 80% of its own height over 500 ms.
            Animation scaleAnimation = new ScaleAnimation(1.1F, 1.1F, 1.1F, 1.1F, 1, 0.5F, 1, 0.5F);
            scaleAnimation.setDuration(500);
            scaleAnimation.setFillAfter(true);

            elevatedAnim.addAnimation(fadeAlphaAnim);
            elevatedAnim.addAnimation(translateAnim);
            elevatedAnim.addAnimation(scaleAnimation);
            elevatedAnim.setDuration(500);
            elevatedAnim.setFillAfter(true);
            elevatedAnim.setInterpolator(new DecelerateInterpolator(3f));


            gadgetLayout.startAnimation(elevatedAnim);

            // States 1 and 2 (start, ready to fade out) become STATE_ELEVATED; any other state
            // becomes ELEVATED_AND_READY_TO_CLEAR. clearInternal later picks which views to fade
            // based on this.
            if (state == 1 || state == 2) {
                setState(5);
            } else {
                setState(STATE_ELEVATED_AND_READY_TO_CLEAR);
            }


            if (listener != null) {
                listener.onElevatedClick(pendingIntent);
            }


            // When the elevate finishes, clear() posts ACTION_CLEAR, which fades the views left
            // visible in the state chosen above.
            elevatedAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    DebugLog.debugLog(TAG, "onClick onAnimationEnd to Clear");
                    if (listener != null) {
                        listener.onDismiss();
                    }
                    clear();
                }

                public void onAnimationRepeat(Animation animation) {
                    DebugLog.debugLog(TAG, "onClick onAnimationRepeat");
                }

                public void onAnimationStart(Animation animation) {
                    DebugLog.debugLog(TAG, "onClick onAnimationStart");
                }
            });
        } else {
            // A click on an empty layout dismisses instead of scaling.
            if (gadgetLayout.getChildCount() == 0) {
                DebugLog.debugLog(TAG, "onClick gadget is not empty to Clear");
                if (listener != null) {
                    listener.onDismiss();
                }
                clearInternal();

                return;
            }
            DebugLog.debugLog(TAG, "onClick mGadgetLayout scale");
            scaled = true;
            Animation toastFadeAnim = new AlphaAnimation(0.0F, 1.0F);
            toastFadeAnim.setFillAfter(true);
            toastFadeAnim.setDuration(300);


            // The text is chosen by whether a pending intent is present, and otherwise by whether
            // the state is START. In any other case it stays null, and FadingToast then shows
            // nothing.
            String toastText = null;
            if (pendingIntent != null) {
                toastText = context.getString(2131886911);
            } else if (state == STATE_START) {
                toastText = context.getString(2131886912);
            }
            new FadingToast(context).show(toastText);

            // Grows from 1.0 to 1.1 about the centre (pivot type 1 with 0.5 on each axis) and
            // holds the end size.
            Animation scaleUpAnim = new ScaleAnimation(1.0F, 1.1F, 1.0F, 1.1F, 1, 0.5F, 1, 0.5F);
            scaleUpAnim.setFillAfter(true);
            scaleUpAnim.setDuration(200);

            gadgetLayout.startAnimation(scaleUpAnim);

            if (listener != null) {
                listener.onExpand();
            }
        }
    }


    public void onClick(View view) {
        // Only the gadget layout carries this id. Clicks on the root or any other view therefore
        // tell the listener at once and post the fade-out.
        if (view.getId() != 2131362596) {
            DebugLog.debugLog(TAG, "finish by click");
            if (listener != null) {
                listener.onDismiss();
            }
            clear();

            return;
        }
        handler.sendEmptyMessage(ACTION_CLICK);
    }

    /**
     * Runs on every start, so each gadget gets fresh views and a new pulse effect bound to the
     * primary icon. Both the root and the gadget layout send clicks to onClick.
     */
    private void inflateViews() {

        rootView = LayoutInflater.from(context).inflate(2131558655, null);
        rootView.setOnClickListener(this);
        gadgetLayout = rootView.findViewById(2131362596);
        gadgetLayout.setOnClickListener(this);
        iconPrimary = rootView.findViewById(2131362536);
        pulseAnimator = new DisplayEffectLite(context, 30, iconPrimary);
        iconMiddle = rootView.findViewById(2131362534);
        iconHidden = rootView.findViewById(2131362533);
    }

    /**
     * The views are stored even when there is no gadget, but nothing is added to a layout until a
     * gadget exists. Content is replaced, not stacked: the layout is emptied, then a clone of the
     * RemoteViews is applied. A null update just leaves the layout empty.
     */
    private void drawInternal(RemoteViews remoteView) {
        DebugLog.debugLog(TAG, "drawInternal() " + state);
        remoteViews = remoteView;
        if (state == STATE_NO_GADGET) {

            return;
        }
        gadgetLayout.removeAllViews();
        if (remoteViews != null) {
            View generatedView = remoteViews.clone().apply(context, null);
            gadgetLayout.addView(generatedView);
        }
    }

    /**
     * Runs when the 500 ms icon fade ends, and setting the image alphas to 0 keeps the faded look.
     * It is ignored if a click or a clear changed the state meanwhile.
     */
    private void onFadeoutComplete() {
        DebugLog.debugLog(TAG, "fadeoutCompleteInternal() " + state);
        if (state == STATE_READY_TO_FADEOUT) {
            setState(STATE_READY_TO_CLEAR);
            iconPrimary.setImageAlpha(0);
            iconMiddle.setImageAlpha(0);
        }
    }

    /**
     * Acts only in START, so repeated pause calls are ignored. The primary and middle icons share
     * one fade-out, whose end posts ACTION_FADEOUT_COMPLETE. Over the same 500 ms the hidden icon
     * is made opaque and fades in.
     */
    private void startFadeoutEffect() {
        DebugLog.debugLog(TAG, "fadeoutEffectInternal() " + state);
        if (state == STATE_START) {
            setState(STATE_READY_TO_FADEOUT);
            Animation fadeOutPrimary = new AlphaAnimation(1.0F, 0.0F);
            Animation fadeInHidden = new AlphaAnimation(0.0F, 1.0F);
            fadeOutPrimary.setFillAfter(true);
            fadeInHidden.setFillAfter(true);
            fadeInHidden.setDuration(500);
            fadeOutPrimary.setDuration(500);
            iconPrimary.startAnimation(fadeOutPrimary);
            iconMiddle.startAnimation(fadeOutPrimary);
            iconHidden.setImageAlpha(255);
            iconHidden.startAnimation(fadeInHidden);
            fadeOutPrimary.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    handler.sendEmptyMessage(ACTION_FADEOUT_COMPLETE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
        }
    }

    /**
     * Skips the fade: the gadget is removed at once, whatever its state.
     */
    private void forceClearInternal() {
        DebugLog.debugLog(TAG, "forceClearInternal() " + state);
        resetState();
    }

    /**
     * Runs once from ACTION_INIT, and every later start reuses these parameters.
     */
    private void setupWindow() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, NotificationIds.GADGET_WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        state = STATE_NO_GADGET;
    }

    /**
     * This teardown is shared by start, force-clear and the end of the clear fade. Window removal
     * depends on the state because rootView is added only on entering START. Forgetting the views,
     * the intent and scaled means the next click takes the first-click path again.
     */
    private void resetState() {
        DebugLog.debugLog(TAG, "resetState");
        if (pulseAnimator != null) {
            pulseAnimator.stopEffect();
        }
        if (gadgetLayout != null) {
            gadgetLayout.removeAllViews();
        }
        if (state != STATE_NO_GADGET) {
            windowManager.removeView(rootView);
        }
        scaled = false;
        remoteViews = null;
        pendingIntent = null;
        setState(STATE_NO_GADGET);
    }


    @Override
    public void requestUpdate() {
        // Tears the gadget down without a fade. A later start and draw are needed to show it
        // again.
        handler.sendEmptyMessage(ACTION_CLEAR_FORCE);
    }

    @Override
    public void pause() {
        DebugLog.debugLog(TAG, "fadeoutEffect");
        handler.sendEmptyMessage(ACTION_FADE_EFFECT_COMMAND);
    }

    public void clear() {
        DebugLog.debugLog(TAG, "clear");
        handler.sendEmptyMessage(ACTION_CLEAR);
    }

    @Override
    public boolean setAnimationType(StringAnimationBuilder.StringAnimationType type) {
        return false;
    }

    @Override
    public void updateRemoteViews(RemoteViews remoteView, PendingIntent intent, List stringAnimations, int bitmapID, boolean newObj) {
        DebugLog.debugLog(TAG, "draw");
        // The pending intent is stored with the view update on the main thread, in posting order.
        handler.sendMessage(Message.obtain(handler, ACTION_DRAW, new Object[]{remoteView, intent}));
    }

    public String getName() {
        return "LiteGadgetView";
    }

    /**
     * A draw handled before this start is not added to the new layout; only draws handled after it
     * show content.
     */
    public void start() {
        DebugLog.debugLog(TAG, "start");
        handler.sendEmptyMessage(ACTION_START);
    }
}
