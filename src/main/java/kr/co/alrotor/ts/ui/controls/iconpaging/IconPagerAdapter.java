/*
 * Supplies a page count and a per-index icon resource ID to page indicators.
 */
package kr.co.alrotor.ts.ui.controls.iconpaging;

public interface IconPagerAdapter {
	
	int getIconResId(int index);

	int getCount();

}
