/*
 * Draws the stepper's dot indicator from the view's own height. createDots fills the container
 * with one small dot per step. updateDots then resets the previous dot and enlarges the newly
 * active one. Dot sizes come from getHeight(), so a view not yet laid out gives zero-height dots.
 */
package jp.co.welrirel.android.emopar.util.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MobileDotStepper extends MobileStepper{
    public MobileDotStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateDots(LinearLayout viewGroup, int previous, int next) {
        final int height = this.getHeight();
        ImageView prevView = (ImageView)viewGroup.getChildAt(previous);
        // getChildAt returns null for an out-of-range index, such as the -1 previous step on the
        // first move, so that dot is skipped.
        if(prevView != null){
            prevView.setImageResource( 2131231697);
            // Same image and size as createDots gives each dot; a height of 100 gives (int)10.4 =
            // 10 px.
            prevView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(height * 0.104166664f)));
        }
        ImageView nextView = (ImageView)viewGroup.getChildAt(next);
        if(nextView != null){
            nextView.setImageResource(2131231120);
            // The active dot is about twice as tall; a height of 100 gives (int)20.8 = 20 px.
            nextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(height * 0.20833333f)));
        }
    }

    @Override
    protected void createDots(LinearLayout viewGroup, int count) {
        // Clearing first keeps the child count equal to count, so step indexes map directly to dot
        // children.
        viewGroup.removeAllViews();

        final int height = this.getHeight();
        for(int i = 0; i < count; i++){
            ImageView ivStep = new ImageView(this.getContext());
            ivStep.setImageResource(2131231697);
            ivStep.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(height * 0.104166664f)));
            viewGroup.addView(ivStep);
        }
    }
}
