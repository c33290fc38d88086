/*
 * Fills the home screen's pages: the base adapter inflates each layout, then pages 0 and 1 get a
 * decoded image and page 2 gets an NFC button and a QR button that call into the owning activity.
 * The NFC button's selected state follows setNFCState.
 */
package kr.co.alrotor.ts.ui.controls.pageadapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.ui.controls.iconpaging.IconPagerAdapter;

public class MainPagerAdapter extends APagerAdapter implements IconPagerAdapter {
	/** 첫번째 Page의 Layout Position */
	private static final int PAGE1 = 0;
	/** 두번째 Page의 Layout Position */
	private static final int PAGE2 = 1;
	/** 세번째 Page의 Layout Position */
	private static final int PAGE3 = 2;
	
	/**
	 * Receives the NFC and QR button clicks on the third page.
	 */
	private BaseActivity activity;
	
	/**
	 * Applied to the NFC button each time the third page is built.
	 */
	private boolean nfcState = false;
	
	public MainPagerAdapter(Context context, List<? extends PageItem> pages, BaseActivity activity) {
		super(context, pages);
		this.activity = activity;
	}
	
	public void setNFCState(boolean value) {
		Tracer.d("setNFCState : " + value);
		nfcState = value;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// Makes the pager rebuild every page after notifyDataSetChanged, so a new nfcState reaches
		// the third page through instantiateItem.
		return POSITION_NONE;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Tracer.d("instantiateItem " + position);
		// The base call inflates the layout and adds it to the container; the layout root must be
		// a ViewGroup, and every item in pages must be a MainPageItem.
		ViewGroup layout = (ViewGroup) super.instantiateItem(container, position);
		MainPagerAdapter.MainPageItem page = (MainPageItem) pages.get(position);
		
		// Positions past 2 get no extra wiring.
		switch (position) {
		case PAGE1:
		case PAGE2:
			ImageView iv = (ImageView) layout.findViewById(page.view);
			try {
				iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), page.drawable, null));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			break;
			
		case PAGE3:
			ImageButton nfc = (ImageButton) layout.findViewById(page.nfcView);
			nfc.setSelected(nfcState);
			nfc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.moveToWirelessSetting();
				}
			});
			
			ImageButton qr = (ImageButton) layout.findViewById(page.qrView);
			qr.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.moveToScene(Const.ACTIVITY_QR, null, 0, false);
				}
			});
			break;
		}
		
		return layout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only removes the view; the base class's drawable unbinding is not called here.
		Tracer.d("destroyItem " + position);
		((ViewPager) container).removeView((View) object);
	}
	
	/**
	 * HomeActivity 전용 Page Class
	 *
	 */
	public static class MainPageItem extends PageItem {
		public int view;
		public int drawable;
		
		public int nfcView;
		public int qrView;
		/**
		 * Page View 모듈 생성자
		 *
		 * @param layout  View의 Layout ID
		 */
		public MainPageItem(int layout, int view, int drawable) {
			super(layout);
			this.view = view;
			this.drawable = drawable;
		}
		
		/**
		 * The unused fourth argument makes this signature differ from the three-int image
		 * constructor.
		 */
		public MainPageItem(int layout, int nfcView, int qrView, int dummy) {
			super(layout);
			this.nfcView = nfcView;
			this.qrView = qrView;
		}
	}

	@Override
	public int getIconResId(int index) {
		// The same icon is returned for every index.
		return R.drawable.pg3_paging_sel;
	}
}
