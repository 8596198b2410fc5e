// Stands in for the support library's ViewPager: shows one page of its adapter at a time, turns
// pages on setCurrentItem or a horizontal swipe, and reports each change.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private Object page;
    private int current;
    private float downX;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's first page; like the original, no page change is reported for it. */
    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null && page != null) {
            adapter.destroyItem(this, page);
        }
        adapter = newAdapter;
        current = 0;
        page = adapter != null && adapter.getCount() > 0 ? adapter.instantiateItem(this, 0) : null;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        // Out-of-range items are ignored here; the library clamps them to the first or last page.
        if (adapter == null || item == current || item < 0 || item >= adapter.getCount()) {
            return;
        }
        if (page != null) {
            adapter.destroyItem(this, page);
        }
        current = item;
        // Only this page is kept; the library also keeps neighbouring pages and scrolls smoothly
        // to the new one.
        page = adapter.instantiateItem(this, item);
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageSelected(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getX() - downX) > getWidth() / 4f) {
            setCurrentItem(current + (ev.getX() < downX ? 1 : -1));
        }
        return true;
    }

    /**
     * Only onPageSelected; the library's interface also has onPageScrolled and
     * onPageScrollStateChanged.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }
}
