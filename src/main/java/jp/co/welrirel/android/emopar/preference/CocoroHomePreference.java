/*
 * Adds a right-pointing arrow image to a preference row each time the row is bound. The arrow goes
 * into the first RelativeLayout directly inside the row view. Any arrow left from an earlier bind
 * is found by its tag and removed first, so a recycled row never shows two. The drawable picks a
 * disabled or normal look from shouldDisableDependents(), and the right padding comes from a
 * dimension resource.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.preference.Preference;

import jp.co.welrirel.android.emopar.R;

public class CocoroHomePreference extends Preference {
    /**
     * Marks the added arrow so that a later bind can find and remove it.
     */
    private static final String ARROW_TAG = "cocoro_home_preference_arrow";

    public CocoroHomePreference(Context context) {
        super(context);
    }

    public CocoroHomePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CocoroHomePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup parent = (ViewGroup)holder.itemView;
        // Only direct children are checked. If none is a RelativeLayout, no arrow is added.
        for(int i = 0; i < parent.getChildCount(); ++i) {
            View view = parent.getChildAt(i);
            if(view instanceof RelativeLayout) {
                RelativeLayout objParent = (RelativeLayout)view;
                View oldArrow = objParent.findViewWithTag(ARROW_TAG);
                if(oldArrow != null) {
                    objParent.removeView(oldArrow);
                }
                ImageView imageView = new ImageView(getContext());
                if(shouldDisableDependents()) {
                    imageView.setImageResource(R.drawable.rightarrow_cocoro_disable);
                }
                else {
                    imageView.setImageResource(R.drawable.rightarrow_cocoro);
                }
                imageView.setPadding(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.cocoro_home_preference_right_arrow_padding_right), 0);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Pins the arrow to the right edge of the RelativeLayout.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, android.R.id.summary);
                imageView.setTag(ARROW_TAG);
                objParent.addView(imageView, layoutParams);
                // Stops after the first RelativeLayout, so each bind adds at most one arrow.
                return;
            }
        }
    }
}
