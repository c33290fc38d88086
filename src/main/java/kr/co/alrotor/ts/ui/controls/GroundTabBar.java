/*
 * A bottom tab bar whose home, QR and setting buttons ask an IBaseActivity to move to a scene, and
 * whose exit button asks it to exit the application. Highlighting is kept apart from navigation:
 * setSelectedTabBar only marks the matching button as selected, while changeTabBar only requests
 * the scene change. A caller that wants both must call both.
 */
package kr.co.alrotor.ts.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.common.IBaseActivity;

// scene indices: 4 = home, 5 = QR code, 6 = setting
public class GroundTabBar extends RelativeLayout implements View.OnClickListener
{
	private Context context;
	private IBaseActivity activity;
	private ImageButton home;
	private ImageButton qr;
	private ImageButton setting;
	private ImageButton exit;
	private int currentIndex;

	public GroundTabBar(Context context)
	{
		super(context);
		
		applyLayout(context, null);
	}
	
	public GroundTabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyLayout(context, attrs);
	}
	
	public GroundTabBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		applyLayout(context, attrs);
	}
	
	
	private void applyLayout(Context context, AttributeSet attrs)
	{
		this.context = context;
		// Starts at 4, the value the home button passes to changeTabBar.
		currentIndex = 4;
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.controls_groundtabbar, this);
		
		home = (ImageButton)view.findViewById(R.id.home);
		home.setOnClickListener(this);
		qr = (ImageButton)view.findViewById(R.id.qr);
		qr.setOnClickListener(this);
		setting = (ImageButton)view.findViewById(R.id.setting);
		setting.setOnClickListener(this);
		exit = (ImageButton)view.findViewById(R.id.exit);
		exit.setOnClickListener(this);
	}
	
	/**
	 * The exit click calls activity directly, so setActivity must be called before it.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.exit:
				// Passes true, while the double back press in ExitBackChecker passes false to the
				// same method.
				activity.applicationExit(true);
	        	break;
			case R.id.setting:
				changeTabBar(6);
	        	break;
			case R.id.home:
				changeTabBar(4);
	        	break;
			case R.id.qr:
				changeTabBar(5);
	        	break;
		}
	}
	
	
	public void setActivity(IBaseActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * For each of the three known scene ids, exactly one button ends up selected; any other id
	 * clears all three. The exit button is never marked.
	 */
	public void setSelectedTabBar(int idx)
	{
		currentIndex = idx;

		switch (idx)
		{
			case Const.ACTIVITY_HOME:
				home.setSelected(true);
				qr.setSelected(false);
				setting.setSelected(false);
				break;
				
			case Const.ACTIVITY_QR:
				home.setSelected(false);
				qr.setSelected(true);
				setting.setSelected(false);
				break;
				
			case Const.ACTIVITY_SETTING:
				home.setSelected(false);
				qr.setSelected(false);
				setting.setSelected(true);
				break;
				
			default:
				home.setSelected(false);
				qr.setSelected(false);
				setting.setSelected(false);
				break;
		}
	}

	/**
	 * Stores idx and requests the scene with the same id and fixed extra arguments. An id that
	 * matches none of the three cases updates currentIndex but navigates nowhere, and button
	 * selection is never changed here.
	 */
	public void changeTabBar(int idx)
	{
		currentIndex = idx;

		switch (idx)
		{
			case Const.ACTIVITY_HOME:
				activity.moveToScene(Const.ACTIVITY_HOME, null, 0L, false);
				break;

			case Const.ACTIVITY_QR:
				activity.moveToScene(Const.ACTIVITY_QR, null, 0L, false);
				break;

			case Const.ACTIVITY_SETTING:
				activity.moveToScene(Const.ACTIVITY_SETTING, null, 0L, false);
				break;
		}
	}
}
