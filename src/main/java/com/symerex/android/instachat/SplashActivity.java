/*
 * Shows the splash layout and launches MainActivity after one second or at the first touch,
 * whichever comes first; SplashLauncher ensures the launch happens once.
 */
package com.symerex.android.instachat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

public class SplashActivity extends Activity {
	Handler handler = new Handler();
	private Runnable launchTask = new SplashLauncher(this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // wait 1 sec for the launch task.
        handler.postDelayed(launchTask, 1000);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
	    // A touch runs the launch at once. The launcher removes the pending delayed run, and later
	    // touches find the activity already finishing.
	    launchTask.run();
	    return super.onTouchEvent(e);
	}
}
