package app.gadget;

import app.device.NotificationIds;

import app.util.DebugLog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The shadow panel of VividGadgetView: an overlay window that holds a copy of the gadget's
 * content at the loop panel's height. It takes no touches, so the panels above it get them.
 */
public class VividContent {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final FrameLayout rootView;
    private final int homeType;
    private boolean attached = false;

    public VividContent(Context context, int homeType) {
        this.homeType = homeType;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 0x18: FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE
        layoutParams = new WindowManager.LayoutParams(-1, -2, NotificationIds.GADGET_WINDOW_TYPE, 0x18, -3);
        layoutParams.gravity = Gravity.TOP;
        rootView = new FrameLayout(context);
    }

    public synchronized void show() {
        if (!attached) {
            attached = true;
            windowManager.addView(rootView, layoutParams);
        }
    }

    public synchronized void hide() {
        if (attached) {
            windowManager.removeView(rootView);
            attached = false;
        }
        rootView.removeAllViews();
    }

    public synchronized void setPosition(int y) {
        layoutParams.y = y;
        if (attached) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /** Shows view in the panel; clearFirst drops what it showed before. */
    public synchronized void attachView(View view, boolean clearFirst) {
        DebugLog.debugLog("VividContent", "attachView(" + homeType + ")");
        if (clearFirst) {
            rootView.removeAllViews();
        }
        rootView.addView(view);
    }
}
