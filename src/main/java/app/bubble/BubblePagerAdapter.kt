/*
 * Supplies one BubbleFragment page per day, passing the day's position as the page tag and its
 * bubble list as the fragment's arguments.
 */
package app.bubble

import android.app.Fragment
import android.app.FragmentManager
import app.pager.TabPagerAdapter

class BubblePagerAdapter(
        fm: FragmentManager,
        private val dataList: List<BubbleDayList.BubbleDay>
) : TabPagerAdapter(fm) {

    override fun getCount(): Int = dataList.size

    override fun createItem(index: Int): Fragment {
        val day = dataList[index]
        return BubbleFragment.create(index, day.bubbleList)
    }
}
