/*
 * A horizontally scrolling strip of text tabs bound to a ViewPager. setViewPager builds one
 * equally weighted tab per adapter page and wires both directions. A tab tap moves the pager, and
 * a page change calls TabStrip.select, which marks that tab selected and redraws. TabStrip paints
 * the dividers and the underline itself in onDraw, using colours from the colorizer passed to
 * setCustomTabColorizer. Until a colorizer is set, only the tabs appear.
 */
package com.evvavel.noimd.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, a tap selects that page, and the selected tab is
 * underlined in the TabColorizer's indicator colour with dividers between tabs in its divider colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The scroll view's only child; every tab lives inside it.
     */
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the visible width, so the weighted tabs share the whole
        // width when their text fits.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // Sets the strip's field directly and invalidates it, so the new colours appear on the
        // next draw.
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first, and follows its page changes.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Clears any tabs from a previous call, so the strip shows only this adapter's pages.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = Utils.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local because the anonymous listener must capture a fixed value,
            // not the changing loop variable.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 splits the strip's width equally among the tabs.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.select(position);
            }
        });
        // Marks the current page right away, since onPageSelected only fires on later changes.
        tabStrip.select(viewPager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private final int dividerWidth;
        private TabColorizer colorizer;
        private int selected;

        TabStrip(Context context) {
            super(context);
            // ViewGroups skip onDraw by default; this turns it on so the indicator and dividers
            // get painted.
            setWillNotDraw(false);
            indicatorHeight = Utils.dpToPx(context, 3);
            dividerWidth = Utils.dpToPx(context, 1);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is painted without colours, or when selected is past the last tab. For
            // example, before setViewPager has run, selected is 0 and there are no children.
            if (colorizer == null || selected >= getChildCount()) {
                return;
            }
            int height = getHeight();
            // A divider follows every tab except the last, so 3 tabs get two dividers. Each sits
            // at a tab's right edge over the middle half of the height: at a height of 48 px, from
            // 12 to 36.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                canvas.drawRect(tab.getRight(), height / 4, tab.getRight() + dividerWidth, height * 3 / 4, paint);
            }
            View tab = getChildAt(selected);
            paint.setColor(colorizer.getIndicatorColor(selected));
            // The underline spans the selected tab's full width and sits indicatorHeight pixels
            // tall at the bottom edge.
            canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
        }
    }
}
