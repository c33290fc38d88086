/*
 * A title bar inflated from a layout into this RelativeLayout; its only setting is the title text,
 * changed through setNaviTitle.
 */
package kr.co.alrotor.ts.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.alrotor.ts.R;

public class TopNaviBar extends RelativeLayout
{
	private Context context;

	private TextView naviTitleView;

	public TopNaviBar(Context context)
	{
		super(context);
		
		applyLayout(context, null);
	}
	
	public TopNaviBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyLayout(context, attrs);
	}
	
	public TopNaviBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		applyLayout(context, attrs);
	}
	
	
	private void applyLayout(Context context, AttributeSet attrs)
	{
		this.context = context;

		// The layout is inflated with this view as root, so the title view becomes a child of the
		// bar.
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.controls_topnavibar, this);
		
		naviTitleView = (TextView)view.findViewById(R.id.navi_title);
	}

	/**
	 * This can be called right after construction, since every constructor inflates the layout and
	 * finds the title view.
	 */
	public void setNaviTitle(final String title)
	{
		naviTitleView.setText(title);
	}
}
