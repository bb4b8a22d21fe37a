/*
 * Lets the user drag a content view across the screen inside a full-screen overlay window.
 * startMove wraps the content in a fixed-size drag layer, places it at the given point and adds
 * the dimmed overlay to the window manager. onTouch then follows the finger; on release it removes
 * the overlay and reports the end point to the MoveEndListener. startMove must run before any
 * touch reaches onTouch, since dragLayer and overlayLayer are set only there.
 */
package app.gadget;

import app.device.NotificationIds;

import app.util.DebugLog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import jp.co.welrirel.android.emopar.gripsupporter.R;

public class MoveContentController implements View.OnTouchListener {

    interface MoveEndListener {
        void onMoveEnd(int x, int y);
    }

    private final Context context;
    private final WindowManager windowManager;
    /**
     * A full-screen, non-focusable window laid out in the screen; the constructor adds top
     * gravity.
     */
    private final LayoutParams overlayParams = new LayoutParams(
    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
    NotificationIds.MOVE_WINDOW_TYPE, LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
    );
    private FrameLayout dragLayer;
    private FrameLayout overlayLayer;
    private final int dragWidth;
    private final int dragHeight;
    private final MoveEndListener moveListener;

    public MoveContentController(Context context, MoveEndListener moveEndListener) {
        overlayParams.gravity = Gravity.TOP;
        this.windowManager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        this.context = context;
        this.moveListener = moveEndListener;
        // Size in pixels of the drag box, read from dimension resources. It is also used to centre
        // the box on the finger.
        this.dragWidth = context.getResources().getDimensionPixelSize(R.dimen.gadget_move_width);
        this.dragHeight = context.getResources().getDimensionPixelSize(R.dimen.gadget_move_height);
    }

    public void startMove(int x, int y, View content) {
        DebugLog.debugLog("VividMoveContent", "move start (" + x + ", " + y + ")");

        dragLayer = new FrameLayout(context);
        FrameLayout.LayoutParams content_params = new FrameLayout.LayoutParams(dragWidth, dragHeight);
        dragLayer.setLayoutParams(content_params);
        // content must have no parent yet, or addView throws IllegalStateException.
        dragLayer.addView(content);
        // x and y place the box's top-left corner until the first move event.
        dragLayer.setTranslationX(x);
        dragLayer.setTranslationY(y);

        // full-screen dimmed layer that receives the drag touches
        overlayLayer = new FrameLayout(context);
        FrameLayout.LayoutParams overlay_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlayLayer.setLayoutParams(overlay_params);
        overlayLayer.setBackgroundColor(Color.argb(30, 50, 50, 50));
        overlayLayer.setOnTouchListener(this);
        overlayLayer.addView(dragLayer);

        // Each call adds a new overlay window.
        windowManager.addView(overlayLayer, overlayParams);

    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On release or cancel the overlay window is removed before the listener is told. The
        // reported point is relative to the overlay, which covers the whole screen.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            DebugLog.debugLog("VividMoveContent", "Touch up at (" + event.getX() + ", " + event.getY() + ")");
            windowManager.removeView(overlayLayer);
            moveListener.onMoveEnd((int)event.getX(), (int)event.getY());
        } else {
            DebugLog.debugLog("VividMoveContent", "Move to (" + event.getX() + ", " + event.getY() + ")");
            // Centres the box on the finger. A touch at (400, 600) with a 200 by 100 box gives a
            // translation of (300, 550).
            dragLayer.setTranslationX(event.getX() - dragWidth / 2);
            dragLayer.setTranslationY(event.getY() - dragHeight / 2);
        }
        return false;
    }
}
