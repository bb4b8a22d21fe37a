/*
 * Custom view that draws one circular arc, filled or stroked, around a fixed center with a fixed
 * radius. The arc sweeps clockwise from the rightward direction by the stored angle in degrees.
 * setAngle only stores the value, so the new arc appears on the next onDraw.
 */
package app.setup;

import jp.co.welrirel.android.emopar.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ArcView extends View {

	public float getAngle() {
		return angle;
	}

	private Context		context;
	private float		angle;	//	描画角度
	private float		radius;	//	半径

	private float centerX;	//	中心X座標
	private float centerY;	//	中心Y座標
	private RectF bounds;	//	境界線

	private final Paint paint;

	public ArcView(Context aContext,  Paint.Style aStyle, float aAngle, float aRadius, float aCenterX, float aCenterY, int aColor) {
		super(aContext);

		context = aContext;
		angle = aAngle;
		radius = aRadius;
		centerX = aCenterX;
		centerY = aCenterY;

		//	描画クラス初期化
		paint = new Paint();
		paint.setAntiAlias(true);		//	アンチエイリアスON
		paint.setStyle( aStyle );	//	描画スタイル
		if (aStyle.equals(Paint.Style.STROKE)) {
			// Only stroked arcs get a line width; filled arcs ignore it.
			paint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.stroke_width_tiny));	//	弧の線幅
		}
		paint.setColor(aColor);		//	色

		bounds = new RectF();
	}

	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);

		//	背景クリア
		aCanvas.drawColor( Color.argb(0x00, 0x00, 0x00, 0x00) );

		//	弧描画
		bounds.set( centerX-radius, centerY-radius, centerX+radius, centerY+radius );
		// useCenter is false, so a filled arc covers the chord segment rather than a pie wedge;
		// for example, an angle of 90 gives a quarter arc ending straight down.
		aCanvas.drawArc( bounds, 0f, angle, false, paint);
	}

	/**
	 * 描画角度を設定します
	 */
	public void setAngle( float aAngle ) {
		angle = aAngle;
	}
}
