package kr.co.alrotor.ts.ui.controls.iconpaging;

import android.support.v4.view.ViewPager;

/**
 * ViewGroup 기반의 Page Indicator 정의
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Page의 Indicator를 설정한다.
	 * 
	 * @param view  Indicator를 얻기 위한 {@link ViewPager}
	 */
	void setViewPager(ViewPager view);

	/**
	 * Page의 Indicator를 설정한다.
	 * 
	 * @param view          Indicator를 얻기 위한 {@link ViewPager}
	 * @param initialPosition  초기에 선택될 Page Position
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * 현재 Page를 선택되게 한다.
	 * 
	 * @param item  선택할 Page Position
	 */
	void setCurrentItem(int item);

	/**
	 * Page의 변경 Callback을 설정한다.
	 * 
	 * @param listener  Callback Listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * 현제 설정되어 있는 {@link ViewPager}의 Page를 새로 설정한다.
	 */
	void notifyDataSetChanged();
}
