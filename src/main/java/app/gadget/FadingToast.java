/*
 * Shows a short text message in a floating overlay window that fades in, stays for a set time,
 * then fades out and is removed. showFor places the popup by screen height and lock-screen type,
 * inflates and adds it, and starts a 200 ms fade-in. It then posts a delayed task that calls
 * fadeOutAndRemove. The three fields hold the latest popup, so the delayed task captures its own
 * popup and writes it back before fading; each call therefore removes the view it added, even if
 * another message was shown meanwhile.
 */
package app.gadget;

import app.device.LockScreenState;

import app.device.NotificationIds;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FadingToast {
    private Context context;
    private WindowManager windowManager = null;
    private LinearLayout popupLayout = null;
    private View popupView;

    public FadingToast(Context ctx) {
        context = ctx;
    }

    /**
     * Acts on whatever popup the fields hold when called, so the caller sets them first. The 300
     * ms fade keeps its last frame, then the layout is hidden and the view is removed from the
     * manager it was added to.
     */
    private void fadeOutAndRemove() {
        final WindowManager shownManager = windowManager;
        final View shownView = popupView;
        final LinearLayout shownLayout = popupLayout;
        Animation fadeOutAnim = new AlphaAnimation(1.0F, 0.0F);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setDuration(300);
        shownLayout.startAnimation(fadeOutAnim);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                shownLayout.setVisibility(View.INVISIBLE);

                shownManager.removeView(shownView);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    public void show(String message) {
        // The 2200 ms default is counted from when the popup is added, so it includes the fade-in.
        showFor(message, 2200L);
    }

    public void showFor(String text, long durationMs) {
        // A null message shows nothing and posts no removal.
        if (text == null) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        Animation fadeInAnim = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setDuration(200);

        // With the gravity at the top, y is measured down from the top edge.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, NotificationIds.POPUP_WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;


        // Lock-screen type 1 puts the popup at 40% of the screen height and any other type at 92%.
        // On a 2000 px screen that is y = 800 or y = 1840.
        if (LockScreenState.getLockScreenType(context) == 1) {

            params.y = screenHeight * 40 / 100;
        } else {

            params.y = screenHeight * 92 / 100;
        }


        popupView = LayoutInflater.from(context).inflate(2131558654, null);
        popupLayout = popupView.findViewById(2131362586);
        TextView textView = popupView.findViewById(2131362599);
        textView.setText(text);


        // The layout stays invisible until it is added, so it first appears through the fade-in
        // rather than at full opacity.
        popupLayout.setVisibility(View.INVISIBLE);

        windowManager.addView(popupView, params);

        popupLayout.startAnimation(fadeInAnim);
        popupLayout.setVisibility(View.VISIBLE);


        final WindowManager shownManager = windowManager;
        final View shownView = popupView;
        final LinearLayout shownLayout = popupLayout;
        // new Handler() binds to the calling thread's Looper, so showFor must run on a thread that
        // has one.
        new Handler().postDelayed(() -> {
            windowManager = shownManager;
            popupView = shownView;
            popupLayout = shownLayout;
            fadeOutAndRemove();
        }, durationMs);
    }
}
