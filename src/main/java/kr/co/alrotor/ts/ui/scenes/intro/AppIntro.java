/*
 * Entry activity that routes by launch intent extras: an exit request finishes the task and starts
 * a thread that kills the process, a restart request restores the saved touch locale and opens
 * home, and otherwise the splash scene opens. onNewIntent handles later intents delivered to the
 * running instance and sets needSplash, which the following onResume reads. Back presses are
 * ignored.
 */
package kr.co.alrotor.ts.ui.scenes.intro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.R;
import kr.co.alrotor.ts.trace.Tracer;
import kr.co.alrotor.ts.ui.common.BaseActivity;
import kr.co.alrotor.ts.utils.Prefs;

public class AppIntro extends BaseActivity {

	/**
	 * True until onNewIntent sets it from the need-splash extra with default false, so a later
	 * intent without that extra suppresses the splash on the next resume.
	 */
	private boolean needSplash = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Tracer.d(">> AppIntro::onCreate");

        activityCode = Const.ACTIVITY_APP_INTRO;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Tracer.d(">> AppIntro::onResume");

    	// onNewIntent never calls setIntent, so this is still the intent that created the
    	// activity; later intents affect this routing only through needSplash.
    	Intent intent = getIntent();
    	if (intent != null) {
    		boolean isFinishAll = intent.getBooleanExtra(Const.INTENT_FINISH_ALL, false);
    		boolean isRestart = intent.getBooleanExtra(Const.INTENT_RESTART, false);
    		if (isFinishAll) {
    			processApplicationExit();
    		}
    		else {
    			if (isRestart) {
    				Tracer.d(">> RESTART : move to HomeActivity");
    				// Copies the saved touch locale back into the active setting before home is
    				// shown.
    				Prefs.setTouchLocale(this, Prefs.getTouchLocaleSaved(this));
    				moveToScene(Const.ACTIVITY_HOME, null, 0, false);
    			}
    			else {
    				if (needSplash) {
    					Tracer.d(">> START : move to SplashActivity");
   					    moveToScene(Const.ACTIVITY_SPLASH, null, 0, false);
    				}
    			}
    		}
    	}
    	else {
			if (needSplash) {
				Tracer.d(">> START : move to SplashActivity");
				moveToScene(Const.ACTIVITY_SPLASH, null, 0, false);
			}
    	}
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tracer.d(">> AppIntro::onNewIntent");

		// After the exit call the method goes on, so the restart and need-splash extras of the
		// same intent are still read.
		boolean isFinishAll = intent.getBooleanExtra(Const.INTENT_FINISH_ALL, false);
		if (isFinishAll) {
			processApplicationExit();
		}

		boolean isRestart = intent.getBooleanExtra(Const.INTENT_RESTART, false);
		if (isRestart) {
			Tracer.d(">> RESTART : move to HomeActivity");
			Prefs.setTouchLocale(this, Prefs.getTouchLocaleSaved(this));
			moveToScene(Const.ACTIVITY_HOME, null, 0, false);
		}

		// NEED_SPLASH 값에 따라 onResume 에서 Splash 로 이동할지 결정
		needSplash = intent.getBooleanExtra(Const.INTENT_NEED_SPLASH, false);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		Tracer.d(">> AppIntro::onDestroy");
	}

	@Override
	public void onBackPressed() {
		// do nothing
		return;
	}

	private void processApplicationExit() {
		Tracer.d(">>>>>>>>>>>>>>> processApplicationExit");

		// The task goes to the back and the activity finishes before the killer thread starts, so
		// the process can drop to background importance.
		moveTaskToBack(true);
		finish();

		new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager actMng = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                String strProcessName = getApplicationInfo().processName;

                // Polls without end: each pass finds this app's process and, once its importance
                // is at or beyond background, asks the activity manager to kill this package's
                // background processes; the break only leaves the inner loop, so polling repeats
                // until the process dies.
                for(;;) {
                    List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
                    for(ActivityManager.RunningAppProcessInfo rap : list) {
                        if(rap.processName.equals(strProcessName)) {
                            if(rap.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                actMng.killBackgroundProcesses(getPackageName());
                            }

                            Thread.yield();
                            break;
                        }
                    }
                }
            }
        }, "Process Killer").start();
	}

}
