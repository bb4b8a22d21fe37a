/*
 * An image view that clips its drawing to a circle centred in the view, with a radius of half the
 * shorter side. It fills that circle with the icon background colour, then draws the image inside
 * it.
 */
package jp.co.welrirel.android.emopar.deck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import jp.co.welrirel.android.emopar.R;

/**
 * 吹き出しのアイコン用
 * 円形に切り抜いて描画する
 */
public class BubbleImageView extends AppCompatImageView {
  public BubbleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas c) {
    Path p = new Path();
    int w = getWidth();
    int h = getHeight();
    // For example, a 120×80 view gives r = 40, so the circle touches the top and bottom edges.
    int r = (h < w) ? h/2 : w/2;
    p.addCircle(w/2, h/2, r, Path.Direction.CW);
    // The clip is set before drawColor and super.onDraw, so both the fill and the image stay
    // inside the circle.
    c.clipPath(p);
    int color = getContext().getResources().getColor(R.color.emolog_icon_bg);
    c.drawColor(color);
    super.onDraw(c);
  }
}
