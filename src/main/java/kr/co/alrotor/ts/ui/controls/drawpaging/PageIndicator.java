package kr.co.alrotor.ts.ui.controls.drawpaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * View 기반의 Page Indicator 정의
 *
 */
public class PageIndicator extends View {
	/** Page의 Count 값 */
	private int maxPage = 10;
	/** 현재 선택된 Page */
	private int page = 0;
	/** 선택 되었을때 Color */
	private int colorSelect = 0xFFF3891B;
	/** 선택 되지 않았을때 Color */
	private int colorNormal = 0xFF606D87;
	/** Page Indicator의 Circle Radius */
	private float radius;
	/** Graphic의 Paint Class */
	private Paint paint;
	/** Page Listener */
	private OnPageClickListener listener;
	
	/**
	 * {@link PageIndicator} 생성자
	 * 
	 * @param context  Context Class
	 */
	public PageIndicator(Context context) {
		super(context);
		initialize(context);
	}
	
	/**
	 * {@link PageIndicator} 생성자
	 * 
	 * @param context  Context Class
	 * @param attrs    AttributeSet Class
	 */
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	/**
	 * {@link PageIndicator} 생성자
	 * 
	 * @param context   Context Class
	 * @param attrs     AttributeSet Class
	 * @param defStyle  GUI Widget의 Style Value
	 */
	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * UI 및 기본 값들을 초기화 시키는 함수
	 * 
	 * @param context  Context Class
	 */
	private void initialize(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		// The radius is 5sp rather than dp, so dot size follows the user's font scale setting.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5f, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Page의 최대 카운트를 설정 하는 함수
	 * 
	 * @param maxPage  최대 Page의 Count 값
	 */
	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
		invalidate();
	}
	
	/**
	 * 특정 Page를 선택하게 하는 함수<br>
	 * 단 Callback은 호출되지 않는다.
	 * 
	 * @param page  선택되게 할 Page값
	 */
	public void setPage(int page) {
		// The page is not range checked. A value outside 0..maxPage-1 leaves every dot in the
		// normal color.
		this.page = page;
		invalidate();
	}
	
	/**
	 * Page의 선택 및 비선택 Color를 정하는 함수
	 * 
	 * @param select  선택 되었을때 Color
	 * @param normal  선택 되지 않았을때 Color
	 */
	public void setColor(int select, int normal) {
		this.colorSelect = select;
		this.colorNormal = normal;
		invalidate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each page takes a slot 4 × radius wide: the dot's diameter plus an equal gap. The row of
		// slots is centered. For example, width 200px, radius 10px and 3 pages give a 120px row,
		// so sx starts at 40.
		float sx = ((float) getWidth() - ((float) maxPage * (radius * 2f + radius * 2f))) / 2f;
		
		for (int i=0; i<maxPage; i++) {
			if (i == page)	paint.setColor(colorSelect);
			else	paint.setColor(colorNormal);
			// The center is 2 × radius into the slot, which puts the dot in the middle of its
			// slot.
			canvas.drawCircle(sx + radius + radius, getHeight() / 2, radius, paint);
			sx += radius * 2f + radius * 2f;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// This is the same slot geometry as onDraw. The two must stay in step or taps select a
		// different dot than the one drawn there.
		float sx = ((float) getWidth() - ((float) maxPage * (radius * 2f + radius * 2f))) / 2f;
		
		for (int i=0; i<maxPage; i++) {
			// Only x is tested, so a tap at any height over a slot selects it. This runs for down,
			// move and up alike, so one drag can call the listener several times.
			if (event.getX() >= sx && event.getX() < sx + radius * 2f + radius * 2f) {
				page = i;
				invalidate();
				if (listener != null)	listener.onPageClick(this, page);
			}
			sx += radius * 2f + radius * 2f;
		}
		
		// Every touch is consumed, including ones outside all slots.
		return true;
	}
	
	/**
	 * {@link PageIndicator}의 Page Listener 설정 함수
	 * 
	 * @param listener  Page Listener
	 */
	public void setOnPageClickListener(OnPageClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Page Click Callback Interface
	 *
	 */
	public interface OnPageClickListener {
		/**
		 * Page가 클릭되었을때 호출됨
		 * 
		 * @param indicator  클릭된 {@link PageIndicator}
		 * @param page       선택된 Page
		 */
		public void onPageClick(PageIndicator indicator, int page);
	}
}
