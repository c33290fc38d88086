/*
 * Keeps a horizontal row of ImageViews in step with a ViewPager. notifyDataSetChanged rebuilds one
 * icon per adapter page and reselects the stored index, and setCurrentItem marks the matching icon
 * selected and moves the pager. The page-change callbacks update the selection before passing
 * events on to the optional listener. The row follows swipes only while this object receives the
 * pager's page-change callbacks, which setViewPager does not arrange.
 */
package kr.co.alrotor.ts.ui.controls.iconpaging;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of page icons, one per page of the pager's {@link IconPagerAdapter}; the icon of the
 * current page is selected, so a selector icon shows it.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private Rect iconMargin = new Rect();
	/**
	 * Kept across rebuilds, so a new icon row reselects the same page.
	 */
	private int selectedIndex;

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Margins around each icon, in pixels; applied by the next notifyDataSetChanged.
	 */
	public void setIconMargin(Rect margin) {
		// The margin is copied, so later changes to the caller's Rect have no effect, and the row
		// is rebuilt at once.
		iconMargin = new Rect(margin);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Selects the icon of the page and moves the pager there.
	 */
	@Override
	public void setCurrentItem(int item) {
		selectedIndex = item;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
		// Moving the pager only when it shows another page stops a loop when onPageSelected calls
		// back into this method.
		if (pager != null && pager.getCurrentItem() != item) {
			pager.setCurrentItem(item);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = (pager == null) ? null : pager.getAdapter();
		// With no pager, or with an adapter that is not an IconPagerAdapter, the row is left
		// empty.
		if (!(adapter instanceof IconPagerAdapter)) {
			return;
		}
		IconPagerAdapter icons = (IconPagerAdapter) adapter;
		for (int i = 0; i < icons.getCount(); i++) {
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(icons.getIconResId(i));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(iconMargin.left, iconMargin.top, iconMargin.right, iconMargin.bottom);
			addView(icon, params);
		}
		// The stored index is clamped to the last page: with 3 pages and index 5 it becomes 2;
		// with no pages it becomes 0.
		setCurrentItem(Math.min(selectedIndex, Math.max(icons.getCount() - 1, 0)));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null) listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}
}
