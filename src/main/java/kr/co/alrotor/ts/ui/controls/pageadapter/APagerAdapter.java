package kr.co.alrotor.ts.ui.controls.pageadapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.List;

import kr.co.alrotor.ts.utils.Utils;

/**
 * Inflates one layout per PageItem and reports a tap on a whole page to OnPagerClickListener.
 */
public class APagerAdapter extends PagerAdapter {
	/** 현재 View의 Context Class */
	protected Context context;
	/** 현재 사용할 View에 대한 Layout ID Container */
	protected List<? extends PageItem> pages;
	/** Page View */
	protected WeakReference<View> view;
	/** View의 Layout Inflator */
	protected LayoutInflater inflater;
	/** Page Listener {@link OnPagerClickListener}*/
	protected OnPagerClickListener listener;

	/**
	 * {@link APagerAdapter} 생성자
	 * 
	 * @param context   Context Class
	 * @param pages     현재 사용할 View에 대한 Layout ID Container
	 */
	public APagerAdapter(Context context, List<? extends PageItem> pages) {
		this.context = context;
		this.pages = pages;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * {@link OnPagerClickListener} 설정 함수
	 * 
	 * @param l  Listener Class
	 */
	public void setOnPagerClickListener(OnPagerClickListener l) {
		this.listener = l;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null page list counts as zero pages.
		return pages != null ? pages.size() : 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		PageItem page = (PageItem) pages.get(position);

		// With a null root, the layout's own root layout parameters are dropped, and the container
		// supplies defaults on addView. The field keeps only the most recently created page,
		// weakly.
		view = new WeakReference<View>(inflater.inflate(page.layout, null));

		view.get().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is captured when the page is created, so the callback reports that
				// position.
				if (listener != null)	listener.onPagerClicked(position);
			}
		});

		container.addView(view.get(), 0);
		// The inflated view itself is the page key, and isViewFromObject matches it by identity.
		return view.get();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Drawables are unbound before the view leaves the container.
		Utils.unbindDrawables((View) object);
		((ViewPager) container).removeView((View) object);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	/**
	 * Page의 View Click Callback Interface
	 *
	 */
	public interface OnPagerClickListener {
		/**
		 * Page가 클릭 되었을때 호출되는 함수
		 * 
		 * @param position  클릭된 View의 Page Position
		 */
		public void onPagerClicked(int position);
	}
	
	/**
	 * Page의 View 모듈 Class
	 *
	 */
	public static class PageItem {
		/** View의 Layout ID */
		public int layout;
		
		/**
		 * Page View 모듈 생성자
		 * 
		 * @param layout  View의 Layout ID
		 */
		public PageItem(int layout) {
			this.layout = layout;
		}
	}
}
