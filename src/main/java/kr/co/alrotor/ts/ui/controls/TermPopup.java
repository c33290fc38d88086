/*
 * A full-window dialog that shows a title and text read from an app asset. show builds and
 * displays it. The constructor sizes the window, wires the close button, and starts a background
 * task that loads the asset and fills the content view when it finishes.
 */
package kr.co.alrotor.ts.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.utils.Utils;

public class TermPopup extends Dialog
{
	private WindowManager.LayoutParams param;
	
	
	/**
	 * The constructor is private so callers go through show; content is an asset path, not the
	 * text itself.
	 */
	private TermPopup(Context context, String title, String content)
	{
		super(context);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		param = new WindowManager.LayoutParams();
		// Copies the current window attributes so that only the size and gravity change.
		param.copyFrom(getWindow().getAttributes());
		param.width = WindowManager.LayoutParams.FILL_PARENT;
		param.height = WindowManager.LayoutParams.FILL_PARENT;
		param.gravity = Gravity.TOP;
		getWindow().setAttributes(param);
		
		View view = getLayoutInflater().inflate(R.layout.popup_term, null);
		// This must come before setContentView, since Android rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view, param);
		
		Rect displayRectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		// Makes the view at least as large as the full visible display frame, which keeps the
		// dialog from shrinking to fit its content.
		view.setMinimumWidth((int)(displayRectangle.width() * 1f));
		view.setMinimumHeight((int)(displayRectangle.height() * 1f));
		
		TextView titleView = (TextView)view.findViewById(R.id.title);
		titleView.setText(title);
		TextView contentView = (TextView)view.findViewById(R.id.content);
		
		ImageButton close = (ImageButton)view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});
		
		// The text view starts empty and is filled only when the task finishes.
		new ReadContent(context, content, contentView).execute();
	}
	
	public static TermPopup show(Context context, String title, String content)
	{
		TermPopup popup = new TermPopup(context, title, content);
		popup.setTitle(null);
		popup.setCancelable(true);
		popup.show();
		
		return popup;
	}
	
	private class ReadContent extends AsyncTask<Void, Void, String>
	{
		private Context context;
		private String path;
	    private TextView view;
		
		ReadContent(Context context, String path, TextView view)
		{
			this.context = context;
			this.path = path;
			this.view = view;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return Utils.readTextFromAssets(context, path);
		}
	
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			// A null result leaves the content view as it was inflated.
			if (result != null)
			{
				view.setText(result);
			}
		}
	}
}
