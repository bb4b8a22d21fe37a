/*
 * Supplies ViewPager pages, each inflated from a plain or wide layout, and turns page selection
 * into a direction callback. instantiateItem and destroyItem keep a position-to-FrameLayout map of
 * the live pages. onPageSelected tracks the current position, empties the old page's FrameLayout
 * and then calls the listener, which can find the new page through getCurrentLayout. The page
 * count is 1000 when looping and 1 otherwise.
 */
package app.gadget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.welrirel.android.emopar.gripsupporter.R;

public class GadgetPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Holds the wide_loop_item FrameLayouts of live pages, keyed by adapter position. Entries are
     * added in instantiateItem and removed in destroyItem.
     */
    private SparseArray layouts = new SparseArray<FrameLayout>();
    private int pageCount;
    private int currentPosition = 0;
    private boolean firstPageShown = true;
    private Context context;
    private PageDirectionListener listener;
    private boolean wideLayout;
    private final int translationX;
    private final View.OnClickListener clickListener;
    private final View.OnTouchListener touchListener;

    public interface PageDirectionListener {

        void onDirectionChanged(int direction);
    }

    public GadgetPagerAdapter(Context context, PageDirectionListener listener, boolean wideLayout,
        boolean isLooping, int translationX, View.OnClickListener clickListener, View.OnTouchListener touchListener) {
        this.context = context;
        this.listener = listener;
        this.wideLayout = wideLayout;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.translationX = translationX;
        setLooping(isLooping);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent. The root view itself is the page object, which is what
        // isViewFromObject compares against.
        View view = LayoutInflater.from(context).inflate(wideLayout ? R.layout.view_loop_element_wide: R.layout.view_loop_element, null);
        FrameLayout layout = view.findViewById(R.id.wide_loop_item);
        view.findViewById(R.id.wide_text).setOnClickListener(clickListener);
        view.findViewById(R.id.wide_text).setOnTouchListener(touchListener);
        view.findViewById(R.id.wide_text).setTranslationX(translationX);

        container.addView(view);
        layouts.put(position, layout);
        // Only the first instantiated page fires onDirectionChanged(0), and only once, so the listener can
        // fill the initial page.
        if (firstPageShown) {
            listener.onDirectionChanged(0);
            firstPageShown = false;
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        layouts.remove(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // While currentPosition is still 0, the selection is only stored and no callback fires.
        // For example, a first selection of 500 just records 500; a later selection of 501 empties
        // the layout at 500, moves to 501 and reports direction 1.
        if (currentPosition == 0 || currentPosition == position) {
            currentPosition = position;
        } else {
            // 1: moved to a higher position, 2: moved to a lower position
            int direction = this.currentPosition < position ? 1 : 2;
            // Read before setCurrentPosition, so this is the page being left. It is null if that
            // page was never instantiated or was already destroyed.
            ViewGroup current = getCurrentLayout();
            if (current != null) {
                current.removeAllViews();
            }
            setCurrentPosition(position);
            listener.onDirectionChanged(direction);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void setLooping(boolean isLooping) {
        // notifyDataSetChanged makes the ViewPager pick up the new count.
        pageCount = (isLooping) ? 1000 : 1;
        notifyDataSetChanged();
    }

    private void setCurrentPosition(int position) {
        currentPosition = position;
    }

    /**
     * Returns null when no live page sits at currentPosition.
     */
    public FrameLayout getCurrentLayout() {
        return (FrameLayout)layouts.get(currentPosition);
    }
}
