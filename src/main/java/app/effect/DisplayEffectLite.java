/*
 * Shows a glow overlay in its own window and fades it out, doing all view work on the main thread
 * through a handler. The public backend calls only post message codes; the handler then runs init,
 * show, fade-out or removal in the order they were posted. The constructor posts init first, so
 * views exist before any show or fade queued later. A finished fade posts removal unless a newer
 * show cancelled it, which the fadeAnimation identity check detects.
 */
package app.effect;

import app.device.NotificationIds;

import app.util.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class DisplayEffectLite implements DisplayEffectBackend {

    // DATA
    private Context context;
    /**
     * Bound to the main looper, so handleMessage and every view change run on the UI thread,
     * whatever thread calls the backend.
     */
    private Handler handler;
    private int effectId = 0;
    private ImageView glowView = null;
    private ImageView sideView = null;
    /**
     * True from showView until the view is removed, or, when there is no window manager, until
     * fadeOutView.
     */
    private boolean visible;

    // DATA GADGET
    private WindowManager windowManager = null;
    private View view = null;
    private WindowManager.LayoutParams layoutParams;
    /**
     * The fade that is currently running, or null when none is pending.
     */
    private Animation fadeAnimation = null;

    public static final int ACTION_START_EFFECT = 0;
    public static final int ACTION_REMOVE_VIEW = 7;

    public DisplayEffectLite(Context c, int res, ImageView view) {
        this.context = c;
        this.glowView = view;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes 4, 5 and 6 have no named constant; startEffect posts 4 and stopEffect
                // posts 5.
                switch (msg.what) {
                    case ACTION_START_EFFECT:
                        initViews(res);
                        return;
                    case 4:
                        showView();
                        return;
                    case 5:
                        fadeOutView();
                        return;
                    case 6:
                        fadeOut(msg.arg1);
                        return;
                    case ACTION_REMOVE_VIEW:
                        removeView();
                        return;
                    default:
                        return;
                }
            }
        };
        this.handler.sendEmptyMessage(ACTION_START_EFFECT);
    }

    @Override
    public void stopEffectImmediately(boolean b) {
        // The sync flag is ignored, so this takes the same 300 ms fade path as stopEffect.
        stopEffect();
    }

    @Override
    public void startEffect(int i, String s, boolean b) {
        // Types 1 and 4 show nothing here; every other type, such as 2 or 3, posts a show.
        switch (i) {
            case 1:
            case 4:
                break;
            default:
                this.handler.sendEmptyMessage(4);
                break;
        }
    }

    @Override
    public void stopEffect() {
        this.handler.sendEmptyMessage(5);
    }

    /**
     * A glow view passed to the constructor skips inflation and leaves windowManager, view and
     * sideView null, so show and fade then only toggle visible.
     */
    private void initViews(int i) {
        this.effectId = i;
        if (glowView == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            view = LayoutInflater.from(context).inflate(2131558653, null);

            layoutParams = new WindowManager.LayoutParams(
                    -1,
                    -2,
                    NotificationIds.FIRST_ID,
                    296, // 40 | 256
                    -3);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            glowView = (ImageView) view.findViewById(2131362536);
            sideView = (ImageView) view.findViewById(2131362533);
            // An alpha of 76 out of 255 draws the side image at about 30 percent opacity.
            sideView.getDrawable().setAlpha(76);
        }
    }

    private void removeView() {
        DebugLog.debugLog("DisplayEffectLite", "removeView");
        if (windowManager != null) {
            try {
                // Exceptions, such as removing a view that is not attached, are logged and
                // swallowed, so visible is still reset.
                windowManager.removeView(view);
            } catch (Exception e) {
                DebugLog.debugLog("DisplayEffectLite", "removeView : " + e.getMessage());
            }
        }
        visible = false;
    }

    private void showView() {
        DebugLog.debugLog("DisplayEffectLite", "startEffectInternal");
        if (!visible) {
            if (windowManager != null) {
                windowManager.addView(view, layoutParams);
            }
            visible = true;
        } else if (fadeAnimation != null) {
            // A fade is still running: keep the attached view and drop its pending removal.
            fadeAnimation = null;
            handler.removeMessages(ACTION_REMOVE_VIEW);
            // Clearing the animations drops the fill-after transparency, so both images draw fully
            // opaque again.
            glowView.clearAnimation();
            sideView.clearAnimation();
        }
    }

    private void fadeOutView() {
        DebugLog.debugLog("DisplayEffectLite", "stopEffectInternal");
        if (visible) {
            if (windowManager != null) {
                // Both images share one alpha fade from 1 to 0 over 300 ms; fill-after keeps them
                // transparent until removal or a new show.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setFillAfter(true);
                anim.setDuration(300);
                fadeAnimation = anim;
                glowView.startAnimation(anim);
                sideView.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the newest fade removes the view; a fade that showView cancelled,
                        // by setting fadeAnimation to null, ends without effect.
                        if (fadeAnimation == animation) {
                            handler.sendEmptyMessage(ACTION_REMOVE_VIEW);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } else {
                // Without a window there is nothing to fade, so the effect is marked hidden at
                // once.
                visible = false;
            }
        }
    }

    private void fadeOut(long delay) {
        if (visible) {
            DebugLog.debugLog("DisplayEffectLite", "fadeoutEffectInternal");
        }
    }

}
