/*
 * A WebView that clips its drawing to a rounded rectangle, with the corner radius taken from a
 * dimension resource.
 */
package jp.co.welrirel.android.emopar.gripsupporter.overlay;

import jp.co.welrirel.android.emopar.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 角丸WebView<br>
 *
 */
public class RoundedWebView extends WebView {

    public RoundedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Path createClipPath(int width, int height) {
        Path path = new Path();
        int r = getContext().getResources().getDimensionPixelSize(R.dimen.tutorial_web_view_corner_radius);
        // The rectangle is offset by the vertical scroll because the canvas is drawn in scrolled
        // content coordinates, so the rounded corners stay fixed to the visible area while the
        // content scrolls.
        RectF rect = new RectF(0, getScrollY(), width, getScrollY() + height);
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before super.onDraw keeps the page content inside the rounded shape.
        canvas.clipPath(createClipPath(getWidth(), getHeight()));
        super.onDraw(canvas);
    }

}
