/*
 * A browser-style navigation bar, inflated from a layout, whose buttons forward clicks to an
 * IWebContainer set through setActivity. Back, forward, home, reload and setting pass straight
 * through. The full-screen and normal-screen buttons first switch this bar's own layout and then
 * tell the container, so both stay in the same mode. The owner turns back and forward on or off
 * through the enable setters.
 */
package kr.co.alrotor.ts.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.scenes.web.IWebContainer;

public class GroundNaviBar extends RelativeLayout implements View.OnClickListener
{
	private Context context;
	private IWebContainer activity;
	
	private LinearLayout normalLayout;
	private ImageButton goBack;
	private ImageButton goForward;
	private ImageButton goHome;
	private ImageButton reload;
	private ImageButton setting;
	private ImageButton fullScreen;
	private ImageButton normalScreen;

	public GroundNaviBar(Context context)
	{
		super(context);
		
		applyLayout(context, null);
	}
	
	public GroundNaviBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyLayout(context, attrs);
	}
	
	public GroundNaviBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		applyLayout(context, attrs);
	}
	
	private void applyLayout(Context context, AttributeSet attrs)
	{
		this.context = context;
		
		// The layout is inflated with this view as root, so the buttons become children of the bar
		// and are found through the returned view.
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.controls_groundnavibar, this);
		
		normalLayout = (LinearLayout)view.findViewById(R.id.normalLayout);
		
		goBack = (ImageButton)view.findViewById(R.id.goBack);
		goBack.setOnClickListener(this);

		goForward = (ImageButton)view.findViewById(R.id.goForward);
		goForward.setOnClickListener(this);

		goHome = (ImageButton)view.findViewById(R.id.goHome);
		goHome.setOnClickListener(this);
		
		reload = (ImageButton)view.findViewById(R.id.reload);
		reload.setOnClickListener(this);
		
		setting = (ImageButton)view.findViewById(R.id.setting);
		setting.setOnClickListener(this);
		
		fullScreen = (ImageButton)view.findViewById(R.id.fullScreen);
		fullScreen.setOnClickListener(this);
		
		normalScreen = (ImageButton)view.findViewById(R.id.normalScreen);
		normalScreen.setOnClickListener(this);

		// Every constructor starts the bar in normal mode, with the button row visible and the
		// restore button hidden.
		setScreenMode(false);
	}
	
	@Override
	public void onClick(View view)
	{
		// The click listeners are attached in the constructor but the container is not, so
		// setActivity must be called before any click arrives.
		switch (view.getId())
		{
			case R.id.goBack:
				activity.goBack();
	        	break;
			case R.id.goForward:
				activity.goForward();
	        	break;
			case R.id.goHome:
				activity.goHome();
	        	break;
			case R.id.reload:
				activity.reload();
	        	break;
			case R.id.setting:
				activity.setting();
	        	break;
			case R.id.fullScreen:
				setScreenMode(true);
				activity.setScreenMode(true);
	        	break;
			case R.id.normalScreen:
				setScreenMode(false);
				activity.setScreenMode(false);
	        	break;
		}
	}
	
	
	public void setActivity(IWebContainer activity)
	{
		this.activity = activity;
	}
	
	/**
	 * A disabled button delivers no clicks, so goBack is not forwarded until the owner enables the
	 * button again.
	 */
	public void setBackEnable(boolean enable)
	{
		goBack.setEnabled(enable);
	}
	
	public void setForwardEnable(boolean enable)
	{
		goForward.setEnabled(enable);
	}
	
	/**
	 * Full screen hides the whole normal row and leaves only the normal-screen button as the way
	 * back; normal mode is the reverse. Only this bar changes here, and the container is told only
	 * from onClick.
	 */
	public void setScreenMode(boolean isFullScreen)
	{
		if (isFullScreen)
		{
			normalLayout.setVisibility(View.GONE);
			normalScreen.setVisibility(View.VISIBLE);
		}
		else
		{
			normalLayout.setVisibility(View.VISIBLE);
			normalScreen.setVisibility(View.GONE);
		}
	}
}
