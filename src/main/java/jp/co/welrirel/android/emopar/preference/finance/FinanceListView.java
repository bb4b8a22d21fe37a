/*
 * A ListView that always allows overscroll and lets vertical overscroll reach 200 pixels by
 * overriding the limit it hands to the framework; all other scroll handling stays with ListView.
 */
package jp.co.welrirel.android.emopar.preference.finance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FinanceListView extends ListView {

    public FinanceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this mode the platform may turn overscroll off for short lists, and the raised
        // limit below would never apply.
        this.setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The caller's maxOverScrollY is ignored, and 200 is passed in every case.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, 200, isTouchEvent);
    }

    public interface Callback {
    }

    public void setCallback(Callback callback) {
    }
}
