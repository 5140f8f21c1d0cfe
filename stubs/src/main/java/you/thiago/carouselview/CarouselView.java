// Stand-in for the CarouselView library's view (you.thiago.carouselview.CarouselView), which no
// registry serves: a frame holding a ViewPager whose pages come from a ViewListener.
package you.thiago.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CarouselView extends FrameLayout {

    private final ViewPager pager;
    private ViewListener viewListener;
    private int pageCount;
    private int currentItem;

    public CarouselView(Context context) {
        this(context, null);
    }

    /**
     * The styled attributes in attrs are ignored and only the pager is added, so unlike the
     * library's view this stub draws no page indicator and never slides the pages on its own.
     */
    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentItem = position;
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        showPages();
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        showPages();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Remembered until the pages exist, then selected. */
    public void setCurrentItem(int item) {
        currentItem = item;
        if (pager.getAdapter() != null && item >= 0 && item < pager.getAdapter().getCount()) {
            pager.setCurrentItem(item, false);
        }
    }

    /** A new adapter rebuilds every page from the current listener and count. */
    private void showPages() {
        final int wanted = currentItem;
        pager.setAdapter(new Pages());
        setCurrentItem(wanted);
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return viewListener == null ? 0 : pageCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = viewListener.setViewForPosition(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
