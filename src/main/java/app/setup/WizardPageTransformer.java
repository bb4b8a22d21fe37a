/*
 * Animates wizard pages in a ViewPager. While a page slides, its content block is shifted back by
 * the same distance so it stays in place, and its texts fade out over the first 70% of the slide.
 * transformPage sorts each page by position and calls styleLeftPage or styleRightPage. Both
 * recompute the text alpha and recolor five dots, giving the dot at the page's Integer tag the
 * color with raw id 2131100378 and the other four the gray resource. Pages at -1 or further left,
 * and pages beyond 1, are left unchanged.
 */
package app.setup;

import jp.co.welrirel.android.emopar.R;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/*
 * ViewPagerに対してページ送りアニメーション処理を行うクラスです
 */
public class WizardPageTransformer implements ViewPager.PageTransformer {

    /**
     * 左方向ページング時のスタイル処理
     */
    private void styleLeftPage(View aPageView, float aTargetTransX, float aAlpha) {
        //	ページ中のコンテンツを取得
        View dot_0 = aPageView.findViewById(R.id.ls_dot_0);
        // Each page layout needs all five dot views with GradientDrawable backgrounds; a missing
        // view or another drawable type throws below.
        View dot_1 = aPageView.findViewById(R.id.ls_dot_1);
        View dot_2 = aPageView.findViewById(R.id.ls_dot_2);
        View dot_3 = aPageView.findViewById(R.id.ls_dot_3);
        View dot_4 = aPageView.findViewById(R.id.ls_dot_4);

        GradientDrawable dot_0_shape = (GradientDrawable)dot_0.getBackground();
        GradientDrawable dot_1_shape = (GradientDrawable)dot_1.getBackground();
        GradientDrawable dot_2_shape = (GradientDrawable)dot_2.getBackground();
        GradientDrawable dot_3_shape = (GradientDrawable)dot_3.getBackground();
        GradientDrawable dot_4_shape = (GradientDrawable)dot_4.getBackground();

        Resources rsrc = aPageView.getResources();

        /**
         * TextView取得
         */
        TextView textview0 = (TextView)aPageView.findViewById(R.id.title);
        // Every page must also contain these five text views, since each one is recolored on every
        // call.
        TextView textview1 = (TextView)aPageView.findViewById(R.id.subtitle);
        TextView textview2 = (TextView)aPageView.findViewById(R.id.summary_1);
        TextView textview3 = (TextView)aPageView.findViewById(R.id.summary_2);
        TextView textview4 = (TextView)aPageView.findViewById(R.id.current_page);

        /**
         * 移動量が-0.7～0の間で文字の不透明度を0～1に変化させる（範囲外は0）
         */
        float alpha = 0.0f;
        // Fades over positions -0.7 to 0: alpha = 1 + x/0.7, so x = -0.35 gives 0.5 and x = -0.7
        // gives 0. Positions left of -0.7 keep alpha 0, so the text is hidden.
        float tar_a1 = -0.7f;
        if ( tar_a1 <= aTargetTransX  && 0.0f > aTargetTransX ) {
            alpha = 1.0f + ( aTargetTransX * (-1.0f/tar_a1) );
        }

        int textColor = rsrc.getColor(R.color.settings_text);
        // Keeps the resource color's RGB and ANDs its alpha byte with 222*alpha. With an opaque
        // color and alpha 0.5, the byte becomes 111.
        int textColor1 = ((int)(222.0f * alpha) << 24 | 0x00FFFFFF) & textColor;
        textview0.setTextColor( textColor1 );
        textview1.setTextColor( textColor1 );

        // The summary texts use the same mask with a ceiling of 138, so at alpha 0.5 their alpha
        // byte is 69 for an opaque color.
        int textColor2 = textColor & ((int)(138.0f * alpha) << 24 | 0x00FFFFFF);
        textview2.setTextColor( textColor2 );
        textview3.setTextColor( textColor2 );

        // The page tag must be an Integer, since a null tag fails when unboxed. Page 0 shows its
        // counter in the accent color at up to full opacity; other pages reuse the summary color.
        if( ((Integer)(aPageView.getTag())) == 0 ){
            textview4.setTextColor( ((int)(alpha * 255.0f) << 24 | 0x00FFFFFF) & rsrc.getColor(R.color.accentColor) );
        } else {
            textview4.setTextColor( textColor2 );
        }

        //	現在ページのドットを強調色に、それ以外を灰色にする
        switch ( ((Integer)(aPageView.getTag())).intValue() ) {
            // Exactly one dot is highlighted for tags 0 to 4. Any other tag falls to default and
            // leaves the dots as they were last colored.
            case 0:
                dot_0_shape.setColor( rsrc.getColor(2131100378) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                break;
            case 1:
                dot_1_shape.setColor( rsrc.getColor(2131100378) );
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                break;
            case 2:
                dot_2_shape.setColor( rsrc.getColor(2131100378) );
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                break;
            case 3:
                dot_3_shape.setColor( rsrc.getColor(2131100378) );
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                break;
            case 4:
                dot_4_shape.setColor( rsrc.getColor(2131100378) );
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                break;
            default:
                break;
        }
    }

    /**
     * 右方向ページング時のスタイル処理
     */
    private void styleRightPage(View aPageView, float aTargetTransX, float aAlpha) {

        /**
         * dots view取得
         */
        View dot_0 = aPageView.findViewById(R.id.ls_dot_0);
        View dot_1 = aPageView.findViewById(R.id.ls_dot_1);
        View dot_2 = aPageView.findViewById(R.id.ls_dot_2);
        View dot_3 = aPageView.findViewById(R.id.ls_dot_3);
        View dot_4 = aPageView.findViewById(R.id.ls_dot_4);

        GradientDrawable dot_0_shape = (GradientDrawable)dot_0.getBackground();
        GradientDrawable dot_1_shape = (GradientDrawable)dot_1.getBackground();
        GradientDrawable dot_2_shape = (GradientDrawable)dot_2.getBackground();
        GradientDrawable dot_3_shape = (GradientDrawable)dot_3.getBackground();
        GradientDrawable dot_4_shape = (GradientDrawable)dot_4.getBackground();

        Resources rsrc = aPageView.getResources();

        /**
         * TextView取得
         */
        TextView textview0 = (TextView)aPageView.findViewById(R.id.title);
        TextView textview1 = (TextView)aPageView.findViewById(R.id.subtitle);
        TextView textview2 = (TextView)aPageView.findViewById(R.id.summary_1);
        TextView textview3 = (TextView)aPageView.findViewById(R.id.summary_2);
        TextView textview4 = (TextView)aPageView.findViewById(R.id.current_page);

        float alpha = 0.0f;
        // Fades over positions 0 to 0.7: alpha = 1 - x/0.7, so the centered page (x = 0) is fully
        // opaque, x = 0.35 gives 0.5, and x = 0.7 or more gives 0.
        float tar_a1 = 0.7f;
        if ( 0.0f <= aTargetTransX  && tar_a1 >= aTargetTransX ) {
            alpha = 1.0f + (aTargetTransX * (-1.0f/tar_a1));
        }

        int textColor = rsrc.getColor(R.color.settings_text);
        // Same alpha masking as the left case, so text colors match at equal distances from the
        // center.
        int textColor1 = ((int)(222.0f * alpha) << 24 | 0x00FFFFFF) & textColor;
        textview0.setTextColor( textColor1 );
        textview1.setTextColor( textColor1 );

        int textColor2 = textColor & ((int)(138.0f * alpha) << 24 | 0x00FFFFFF);
        textview2.setTextColor( textColor2 );
        textview3.setTextColor( textColor2 );

        // Same counter rule as the left case: the accent color on page 0, the summary color
        // elsewhere.
        if( ((Integer)(aPageView.getTag())) == 0 ){
            textview4.setTextColor( ((int)(alpha * 255.0f) << 24 | 0x00FFFFFF) & rsrc.getColor(R.color.accentColor) );
        } else {
            textview4.setTextColor( textColor2 );
        }

        /**
         * 現在ページのドットを強調色に、それ以外を灰色にする
         */
        switch ( ((Integer)(aPageView.getTag())).intValue() ) {
            // Sets the same final dot colors as the left case; only the order of the calls
            // differs.
            case 0:
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_0_shape.setColor( rsrc.getColor(2131100378) );
                break;
            case 1:
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(2131100378) );
                break;
            case 2:
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(2131100378) );
                break;
            case 3:
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(2131100378) );
                break;
            case 4:
                dot_0_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_1_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_2_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_3_shape.setColor( rsrc.getColor(R.color.glay_lightlight) );
                dot_4_shape.setColor( rsrc.getColor(2131100378) );
                break;
            default:
                break;
        }
    }

    /**
     * ページ遷移時のアニメーション処理
     */
    @Override
    public void transformPage(View aPageView, float aTargetTransX) {
        //	ページ幅の取得
        int pageWidth = aPageView.getWidth();

        // Pages fully off-screen to the left are skipped, and since no branch covers positions
        // above 1, pages off to the right are skipped too.
        if (aTargetTransX <= -1.0f) { // [-Infinity,-1]
            //	画面外のページは何もしない

        } else if (-1.0f < aTargetTransX && aTargetTransX < 0.0f) { // (-1,0) 左スライド
            /**
             * ページのスライドを打ち消してコンテンツを固定する
             */
            View activeContent = aPageView.findViewById(R.id.active_content);
            // Cancels the pager's slide: with a width of 1080 and x = -0.25, the page has moved
            // 270 pixels left and the content moves 270 right, so it appears fixed.
            activeContent.setTranslationX(-pageWidth * aTargetTransX);

            styleLeftPage(aPageView, aTargetTransX, 1 + aTargetTransX);

        } else if (0.0f <= aTargetTransX && aTargetTransX <= 1.0f ) { // [0,1]	右スライド
            /**
             * ページのスライドを打ち消してコンテンツを固定する
             */
            View activeContent = aPageView.findViewById(R.id.active_content);
            // Position 0 also lands here, which resets the centered page to zero offset and full
            // text alpha.
            activeContent.setTranslationX(-pageWidth * aTargetTransX);

            styleRightPage(aPageView, aTargetTransX, 1 - aTargetTransX);

        }
    }
}
