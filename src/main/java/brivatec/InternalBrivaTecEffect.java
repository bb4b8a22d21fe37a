/*
 * Draws a lock-screen swipe overlay in-process. A SwipeReceiver listens for touch events and for
 * local screen-off and user-present broadcasts, and it slides an image in from the left edge as
 * the finger drags. Releasing past half the image width, or flinging right fast, plays a dismiss
 * animation. That animation broadcasts unlock finish, locks out touches, stores a fade-out and
 * opens the deck, and the fade runs when onScreenOff resumes the stored animator. Releasing short
 * or flinging left slides the image back and reports the care list as available again.
 */
package brivatec;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.device.NotificationIds;
import app.util.DebugLog;

class InternalBrivaTecEffect extends BrivaTecEffect {
    private InternalBrivaTecEffect.SwipeReceiver swipeReceiver;

    InternalBrivaTecEffect(Context context) {
        super(context);
    }

    public void onScreenOff() {
        // There is nothing to resume before register or after unregister, because swipeReceiver is
        // null at those times.
        if (this.swipeReceiver != null) {
            this.swipeReceiver.resumeAnimation();
        }

    }

    public void register() {
        // The null check turns a second register into a no-op, so the same receiver is not
        // registered twice.
        if (this.swipeReceiver == null) {
            DebugLog.debugLog("CareListLaunchEffectInternal", "register Receiver");
            this.swipeReceiver = new InternalBrivaTecEffect.SwipeReceiver(this.context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.keyguard.action.LOCKSCREEN_TOUCH_EVENT");
            // Touch events come through the context receiver, registered while the filter holds
            // only the touch action. The same filter object then gets screen-off and user-present
            // added before it goes to LocalBroadcastManager.
            this.context.registerReceiver(this.swipeReceiver, filter, 2);
            filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
            filter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this.swipeReceiver, filter);
        }

    }

    public void unregister() {
        if (this.swipeReceiver != null) {
            DebugLog.debugLog("CareListLaunchEffectInternal", "unregister Receiver");
            this.context.unregisterReceiver(this.swipeReceiver);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.swipeReceiver);
            // Cleared so that a later register builds a new receiver with fresh swipe state.
            this.swipeReceiver = null;
        }

    }

    /**
     * Tracks one swipe. downX is -1 while no finger is down, and shown says whether rootLayout is
     * attached to the window manager. locked blocks touch handling from the end of a dismiss until
     * a reset or a cancelled fade. animator holds the running or pending animation so it can be
     * cancelled or resumed.
     */
    class SwipeReceiver extends BroadcastReceiver {
        ObjectAnimator animator;
        private int screenWidth;
        private int dragOffset;
        private int downX = -1;
        private boolean shown;
        boolean locked;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams windowParams;
        ImageView imageView;
        private android.widget.FrameLayout.LayoutParams imageParams;
        private FrameLayout rootLayout;
        private BroadcastReceiver screenOffReceiver;

        SwipeReceiver(Context context) {
            this.shown = false;
            // Resumes the stored animator, then unregisters itself after a single broadcast.
            this.screenOffReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    SwipeReceiver.this.resumeAnimation();
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(SwipeReceiver.this.screenOffReceiver);
                }
            };
            this.windowManager = (WindowManager)context.getSystemService("window");
            Display display = this.windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            // The overlay spans the full width and the display's real height, which includes areas
            // such as system bars that getSize leaves out.
            this.windowParams = new WindowManager.LayoutParams(-1, size.y, NotificationIds.OVERLAY_WINDOW_TYPE, 1816, -3);
            LinearLayout layout = new LinearLayout(InternalBrivaTecEffect.this.context);
            layout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -1));
            layout.setGravity(8388611);
            // The inflated root is attached to the window only once a drag passes the threshold.
            // layout only supplies layout params for inflation, since attachToRoot is false.
            this.rootLayout = (FrameLayout)LayoutInflater.from(context).inflate(2131558445, layout, false);
        }

        /**
         * animator and locked are cleared on every call. The image and window are detached only
         * while shown, so a repeated reset does not remove the views twice.
         */
        final void reset() {
            this.animator = null;
            this.locked = false;
            if (this.shown) {
                this.shown = false;
                this.rootLayout.removeView(this.imageView);
                this.imageView = null;
                this.windowManager.removeView(this.rootLayout);
            }

        }

        private void handleTouchEvent(Context context, Intent intent) {
            // Reason 1 is logged as down, 4 as up and 3 as fling, and 2 drives the drag. Any other
            // value, including the 0 read when the extra is missing, is ignored.
            switch(intent.getIntExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_REASON", 0)) {
                case 1:
                    DebugLog.debugLog("CareListLaunchEffectInternal", "DOWN");
                    // A missing X extra yields -1, and later moves treat that as no finger down.
                    this.downX = (int)intent.getFloatExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_POSITION_X", -1.0F);
                    // A new touch cancels any slide-back or dismiss in progress. The cancel
                    // listeners then drop the stored animator.
                    if (this.animator != null) {
                        this.animator.cancel();
                    }

                    if (this.imageView == null) {
                        this.imageView = new ImageView(context);
                        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        this.imageView.setImageResource(2131231189);
                        this.imageView.setFocusable(false);
                        Point size = new Point();
                        this.windowManager.getDefaultDisplay().getSize(size);
                        this.screenWidth = size.x;
                        // The image is one screen wide and its left margin is minus that width, so
                        // it sits fully off the left edge until dragged.
                        this.imageParams = new android.widget.FrameLayout.LayoutParams(this.screenWidth, -2);
                        this.imageParams.setMargins(-this.screenWidth, 0, 0, 0);
                        this.rootLayout.addView(this.imageView, this.imageParams);
                    }
                    break;
                case 2:
                    if (this.imageView != null && this.downX >= 0) {
                        // Example: screen 1080 wide, finger down at 100 and moved to 400.
                        // dragOffset is 300 and the margin becomes 300 - 1080 = -780, so the
                        // right-hand 300 pixels of the image show.
                        this.dragOffset = (int)intent.getFloatExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_POSITION_X", -1.0F) - this.downX;
                        if (this.shown) {
                            this.imageParams.setMargins(this.dragOffset - this.screenWidth, 0, 0, 0);
                            this.imageView.requestLayout();
                        } else if (this.dragOffset > 10) {
                            this.imageParams.setMargins(this.dragOffset - this.screenWidth, 0, 0, 0);
                            this.imageView.requestLayout();
                            WindowManager.LayoutParams params = this.windowParams;
                            params.gravity = 48;
                            this.windowManager.addView(this.rootLayout, params);
                            this.shown = true;
                            InternalBrivaTecEffect.this.sendCareListState(context, false);
                        }
                    }
                    break;
                case 4:
                    DebugLog.debugLog("CareListLaunchEffectInternal", "UP");
                    this.downX = -1;
                    if (this.shown) {
                        int width = this.imageView.getWidth();
                        // Example: image width 1080. A dragOffset of 600 is at least 540, so the
                        // image is dismissed, while 500 slides back. A width of 0 before layout
                        // always slides back.
                        if (width > 0 && this.dragOffset >= width / 2) {
                            this.animateDismiss(context, 0.0F);
                        } else {
                            this.animateBack(0.0F);
                        }
                    }
                    break;
                case 3:
                    if (this.imageView == null) {
                        return;
                    }

                    float velocityX = intent.getFloatExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_VELOCITY_X", 0.0F);
                    float velocityY = intent.getFloatExtra("jp.co.welrirel.android.keyguard.extra.EXTRA_VELOCITY_Y", 0.0F);
                    DebugLog.debugLog("CareListLaunchEffectInternal", "FLING vx:" + velocityX + " vy:" + velocityY + " downX:" + this.downX);
                    // Flings with no X velocity, or steeper than tan(0.349...) ≈ 0.364, are
                    // treated as not horizontal. Example: vx 6000 and vy 3000 give a ratio of 0.5,
                    // so the image slides back if a finger is still marked down.
                    if (velocityX == 0.0F || Math.abs(velocityY / velocityX) > Math.tan(0.3490658503988659)) {
                        if (this.downX != -1) {
                            this.animateBack(0.0F);
                        }
                        break;
                    }

                    // Example: vx 9000 dismisses at that speed, vx -7000 slides back using speed
                    // 7000, and vx 3000 slides back at the minimum speed only while downX is set.
                    if (velocityX > 5000.0F) {
                        this.animateDismiss(context, velocityX);
                    } else if (velocityX < -5000.0F) {
                        this.animateBack(-velocityX);
                    } else if (this.downX != -1) {
                        this.animateBack(0.0F);
                    }
            }

        }

        private void animateBack(float velocity) {
            ImageView view = this.imageView;
            String property = "translationX";
            float start = 0.0F;
            // translationX runs from 0 to leftMargin minus width, moving the image a further full
            // width leftward from where its margin put it. Example: margin -780 and width 1080
            // give an end of -1860.
            float end = (float)(this.imageParams.leftMargin - this.imageView.getWidth());
            float[] values = new float[]{start, end};
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values);
            long durationFactor = 2400000L;
            float speed = Math.abs(velocity);
            if (speed < 8000.0F) {
                speed = 8000.0F;
            }

            // The duration is 2400000 divided by the speed, with the speed floored at 8000, so it
            // is at most 300 ms. A 12000 fling gives 200 ms.
            animator.setDuration((long)((float)durationFactor / speed));
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationEnd(Animator animation) {
                    // A completed slide-back reports the care list as available again, then
                    // removes the overlay.
                    InternalBrivaTecEffect.this.sendCareListState(InternalBrivaTecEffect.this.context, true);
                    SwipeReceiver.this.reset();
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationCancel(Animator animation) {
                    // Listeners are removed here because a cancelled Animator also calls
                    // onAnimationEnd, which would otherwise report state and reset the overlay.
                    animation.removeAllListeners();
                    SwipeReceiver.this.animator = null;
                }
            });
            // Starting this animator cancels any other ObjectAnimator already running on the same
            // target and property.
            animator.setAutoCancel(true);
            animator.start();
            this.animator = animator;
        }

        private void animateDismiss(Context context, float velocity) {
            // translationX goes from 0 to the negated left margin, which brings the image fully on
            // screen. Example: a margin of -780 gives an end of 780, so the image's left edge
            // reaches x 0.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this.imageView, "translationX", new float[]{0.0F, (float)(-this.imageParams.leftMargin)});
            long durationFactor = 2400000L;
            // Zero velocity, as from a release past halfway, falls back to 8000, which gives 300
            // ms. Unlike animateBack, speeds below 8000 are not floored here, so 9000 gives 266
            // ms.
            if (velocity == 0.0F) {
                velocity = 8000.0F;
            }

            animator.setDuration(Math.abs((long)((float)durationFactor / velocity)));
            animator.addListener(new SwipeReceiver.DismissListener(this, context, animator));
            animator.setAutoCancel(true);
            animator.start();
            this.animator = animator;
        }

        /**
         * Restarts the stored animator from its beginning. After a dismiss, that animator is the
         * pending fade-out.
         */
        public void resumeAnimation() {
            if (this.animator != null) {
                this.animator.start();
            }

        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                // Screen off and user present both drop the overlay and any locked state straight
                // away.
                case "jp.co.welrirel.android.emopa.action.local.SCREEN_OFF":
                case "jp.co.welrirel.android.emopa.action.local.USER_PRESENT":
                    this.reset();
                    break;
                case "jp.co.welrirel.android.keyguard.action.LOCKSCREEN_TOUCH_EVENT":
                    // After a dismiss, touches are ignored until a reset or a cancelled fade-out
                    // clears locked.
                    if (this.locked) {
                        return;
                    }

                    this.handleTouchEvent(context, intent);
            }

        }

        /**
         * Keeps the receiver, the context and its own animator, so that cancel can check whether
         * the stored animator is still this one.
         */
        class DismissListener implements Animator.AnimatorListener {
            final Context context;
            final SwipeReceiver swipeReceiver;
            final ObjectAnimator animator;

            DismissListener(SwipeReceiver receiver, Context context, ObjectAnimator animator) {
                this.swipeReceiver = receiver;
                this.context = context;
                this.animator = animator;
            }

            /**
             * First unlock finish is broadcast, then touches are locked, then the fade-out is
             * stored. openBrivaTec last registers the prepare receiver whose onScreenOff starts
             * that fade.
             */
            public void onAnimationEnd(Animator animation) {
                InternalBrivaTecEffect.this.sendUnlockFinish(this.context);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this.swipeReceiver.imageView, "alpha", new float[]{1.0F, 0.0F});
                fadeOut.setStartDelay(100L);
                fadeOut.setDuration(300L);
                fadeOut.addListener(new FadeOutListener(this));
                this.swipeReceiver.locked = true;
                fadeOut.setAutoCancel(true);
                // Not started here; it runs once the lock deck reports that it is ready.
                this.swipeReceiver.animator = fadeOut;
                InternalBrivaTecEffect.this.openBrivaTec(this.context);
            }

            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
                animation.removeAllListeners();
                // The stored animator is cleared only if it is still this dismiss animator, so a
                // newer animation stored in the meantime is kept.
                if (this.swipeReceiver.animator == this.animator) {
                    this.swipeReceiver.animator = null;
                }

            }

            class FadeOutListener implements Animator.AnimatorListener {
                final DismissListener dismissListener;

                FadeOutListener(DismissListener listener) {
                    this.dismissListener = listener;
                }

                /**
                 * A completed fade removes the overlay and clears locked through reset.
                 */
                public void onAnimationEnd(Animator animation) {
                    this.dismissListener.swipeReceiver.reset();
                }

                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationRepeat(Animator animation) {
                }

                public void onAnimationCancel(Animator animation) {
                    // A cancelled fade closes the deck and unlocks touches without calling reset,
                    // so the overlay window stays attached.
                    animation.removeAllListeners();
                    this.dismissListener.swipeReceiver.animator = null;
                    InternalBrivaTecEffect.this.closeBrivaTec(this.dismissListener.context);
                    this.dismissListener.swipeReceiver.locked = false;
                }
            }
        }
    }
}
