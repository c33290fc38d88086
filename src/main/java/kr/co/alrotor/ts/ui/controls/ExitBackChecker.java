/*
 * Exits the app on a second back press, using a content URI to carry each press: backPressed posts
 * a change notification, and the observer added by registerObserver reacts on the handler's
 * thread. A first press arms a one-shot Timer task for backDelay ms and posts a hint toast. A
 * press while that task is still pending finishes the activity and asks the app to exit.
 */
package kr.co.alrotor.ts.ui.controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.ui.common.IBaseActivity;

public class ExitBackChecker
{
	private static final String EXIT_BACK_CHECKER = "EXIT_BACK_CHECKER";
	private Activity context;
	private IBaseActivity activity;
	private Handler handler;
	private ContentResolver resolver;
	private ContentObserver observer;
	private Uri URI_BACK_TIMER = Uri.parse("aincc://com.aincc.lib.exit_back_checker");
	
	// 종료를 위한 변수 설정
	private Timer exitBackTimer = new Timer(EXIT_BACK_CHECKER);
	/**
	 * The observer sets this and the timer thread clears it when the delay ends, so it is volatile
	 * to stay visible across both threads.
	 */
	private volatile TimerTask exitBackTimerTask = null;
	private int backDelay = 1000;
	
	
	public ExitBackChecker(Activity context, IBaseActivity activity, Handler handler, int backDelay)
	{
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		this.backDelay = backDelay;
	}
	
	/**
	 * resolver is assigned only in registerObserver, so that method must run first.
	 */
	public void backPressed()
	{
		resolver.notifyChange(URI_BACK_TIMER, null);
	}
	
	public void registerObserver()
	{
    	resolver = context.getContentResolver();
        observer = new ContentObserver(handler)
        {
            @Override
            public void onChange(boolean selfChange)
            {
            	// a second back press within the delay exits, otherwise start the delay and show a hint
        		if (exitBackTimerTask != null)
				{
					exitBackTimerTask.cancel();
					context.finish();
					activity.applicationExit(false);
				}
				else
				{
					// Removes cancelled tasks from the timer queue before a new one is added.
					exitBackTimer.purge();
					TimerTask timerTask = new TimerTask()
					{
						@Override
						public void run()
						{
							cancel();
							exitBackTimerTask = null;
						}
					
						@Override
						public boolean cancel()
						{
							return super.cancel();
						}
					};
					
					exitBackTimerTask = timerTask;
					// With backDelay 1000, presses at 0 ms and 600 ms exit, while presses at 0 ms
					// and 1200 ms find the field already cleared by run and arm the timer again.
					exitBackTimer.schedule(timerTask, backDelay);
					
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(context, context.getResources().getString(R.string.exit_by_backkey), Toast.LENGTH_SHORT).show();
						}
					});
				}
            }
        };
	
        resolver.registerContentObserver(URI_BACK_TIMER, true, observer);
	}
	
	/**
	 * The null checks make this a no-op when registerObserver was never called.
	 */
	public void unregisterObserver()
	{
		if ((resolver != null) && (observer != null))
		{
			resolver.unregisterContentObserver(observer);
		}
	}
}
