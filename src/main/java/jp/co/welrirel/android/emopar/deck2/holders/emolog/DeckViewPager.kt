/*
 * ViewPager that never handles touch, so swiping never changes pages. Its height follows the
 * measured height of the current page.
 */
package jp.co.welrirel.android.emopar.deck2.holders.emolog

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

class DeckViewPager(
    context: Context,
    attr: AttributeSet
) : ViewPager(context, attr) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // システムで本クラスのタッチ取得を抑止する
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // システムで本クラスのタッチ取得を抑止する
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        // The current page is found by a tag equal to currentItem, so each page must carry its
        // position as its tag. When no view matches, height stays 0 and the pager is measured as 0
        // tall.
        val view = findViewWithTag<View>(currentItem)
        if (view != null) {
            // 子Viewの高さは制限せずに測定する
            view.measure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            height = view.measuredHeight
        }
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }

    override fun onPageScrolled(
        position: Int,
        offset: Float,
        offsetPixels: Int
    ) {
        super.onPageScrolled(position, offset, offsetPixels)
        // スクロールが停止したらレイアウトを更新する
        if (offset == 0f) {
            requestLayout()
        }
    }
}
