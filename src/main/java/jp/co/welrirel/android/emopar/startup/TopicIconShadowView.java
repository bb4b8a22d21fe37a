/*
 * Draws a soft circular shadow under a topic header icon. The radial gradient is built once from
 * dimension resources: it is centred horizontally at half the icon size and vertically at the top
 * margin plus half the icon size. The same circle is painted on every draw.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import jp.co.welrirel.android.emopar.R;

public class TopicIconShadowView extends View {

    private Paint paint;
    private RadialGradient gradient;

    private int centerX;
    private int centerY;
    private int radius;

    public TopicIconShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        paint = new Paint();

        Resources r = context.getResources();
        int x = r.getDimensionPixelSize(R.dimen.topic_header_icon_w_h_half);
        // Example: with a half size of 24px and a top margin of 10px, the centre is (24, 34).
        int y = r.getDimensionPixelSize(R.dimen.topic_header_icon_margin_top) + x;

        this.centerX = x;
        this.centerY = y;
        this.radius = r.getDimensionPixelSize(R.dimen.topic_header_icon_shadow_radius);

        int[] color = new int[4];
        float[] position = new float[4];

        color[0] = 0x9A000000;
        color[1] = 0x9A000000;
        color[2] = 0x14000000;
        color[3] = 0x00000000;

        // The darkest colour holds out to 77% of the radius, fades to the lighter stop by 91%, and
        // reaches full transparency at the edge. CLAMP keeps the edge colour beyond the radius.
        position[0] = 0.0f;
        position[1] = 0.77f;
        position[2] = 0.91f;
        position[3] = 1.0f;

        gradient = new RadialGradient(centerX, centerY, radius, color, position, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setDither(true);
        paint.setShader(gradient);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
