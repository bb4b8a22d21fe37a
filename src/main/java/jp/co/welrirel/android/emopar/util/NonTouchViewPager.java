package jp.co.welrirel.android.emopar.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * ViewPager variant for non-touch (NFP) edition.
 *
 * <p>Disables all touch handling and swallows LEFT/RIGHT DPAD key events on NFP
 * devices so that the pager behaves as a passive display with no user-driven
 * navigation.
 */
public class NonTouchViewPager extends ViewPager {

    /**
     * This is evaluated once per instance, after the ViewPager constructor returns. While
     * super(...) runs, the field is still false.
     */
    private boolean nonTouchMode = EditionUtility.isNfpEdition(getContext());

    public NonTouchViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * Returning false disables ViewPager's own key-driven paging in every edition. The DPAD check
     * below applies only on NFP.
     */
    @Override
    public boolean executeKeyEvent(KeyEvent ev) {
        // キーイベントを処理しない
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning without calling super also keeps DPAD left/right from reaching the pager's
        // children.
        if(nonTouchMode && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ||  event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)){
            // クロスキーでの横方向の移動をさせない
            return false;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //タッチを処理しない
        return false;
    }

    /**
     * Neither touch method claims the event, so the pager never swipes. Children still receive
     * their own touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //タッチを処理しない
        return false;
    }
}
