/*
 * An ImageButton that keeps a checked flag, changed only through setChecked, and copies it into
 * the view's selected state so selector drawables can show it; one optional listener hears each
 * change.
 */
package kr.co.alrotor.ts.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CheckButton extends ImageButton
{
	public interface OnCheckedChangeListener
    {
        public void onCheckedChanged(CheckButton checkbox, boolean isChecked);
    }
	
    
	private Context context;
	private OnCheckedChangeListener listener;
	private boolean isChecked;
	
	
	public CheckButton(Context context)
	{
		super(context);
		
		applyLayout(context, null);
	}
	
	public CheckButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		applyLayout(context, attrs);
	}
	
	public CheckButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		applyLayout(context, attrs);
	}
	
	
	/**
	 * Every constructor ends here, so a new button always starts unchecked; the attributes are not
	 * read.
	 */
	private void applyLayout(Context context, AttributeSet attrs)
	{
		this.context = context;
		isChecked = false;
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * The listener fires on every call, even when the value is unchanged, so calling
	 * setChecked(true) twice gives two callbacks.
	 */
	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
		setSelected(isChecked);
		
		if (listener != null)
		{
			listener.onCheckedChanged(this, isChecked);
		}
	}
		
	public boolean isChecked()
	{
		return isChecked;
	}
}
